/*
 * Holds the app list, sorts it by name, splits it into system and user-installed lists, and saves
 * the full sorted list to shared preferences under ALL_APPS.
 */
package com.welnotec.apkextractor.data

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.welnotec.apkextractor.model.App
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys

class Apps(var context: Context) {
    var allApps = ArrayList<App>()
    val systemApps = ArrayList<App>()
    val installedApps = ArrayList<App>()

    fun sortApps(context: Context) {
        if (allApps.size > 1)
            allApps.sortBy { it.name }
        systemApps.addAll(allApps.filter { it.isSystemApp })
        installedApps.addAll(allApps.filter { !it.isSystemApp })
        // TypeToken captures the full List<App> type, which erasure would otherwise drop from the
        // list's runtime class.
        val token = object : TypeToken<List<App>>() {}.type
        AppSharedPreferences.setSharedObjects(
            context,
            Keys.ALL_APPS,
            allApps,
            token
        )
    }
}
