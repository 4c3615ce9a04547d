/*
 * Gives the app typed get and set calls on one private SharedPreferences file, keyed by strings.
 * Every setter writes through apply(), which updates the in-memory values at once and writes to
 * disk later. A missing key reads as null, false, true or 0, depending on the getter used.
 */
package com.welnotec.apkextractor.preferences

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * All of the app's settings live in one preferences file.
 */
object AppSharedPreferences {
    private const val PREFERENCES_NAME = "apkExtractorPreferences"

    /**
     * The file is looked up again on each call, so callers only ever pass a Context.
     */
    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getSharedString(context: Context, key: String): String? = preferences(context).getString(key, null)

    fun setSharedString(context: Context, key: String, value: String) {
        preferences(context).edit().putString(key, value).apply()
    }

    fun getSharedBooleanDefaultFalse(context: Context, key: String): Boolean = preferences(context).getBoolean(key, false)

    /**
     * For flags that stay on until something clears them, such as the rate dialog's.
     */
    fun getSharedBooleanDefaultTrue(context: Context, key: String): Boolean = preferences(context).getBoolean(key, true)

    fun setSharedBoolean(context: Context, key: String, value: Boolean) {
        preferences(context).edit().putBoolean(key, value).apply()
    }

    fun getSharedInt(context: Context, key: String): Int = preferences(context).getInt(key, 0)

    fun setSharedInt(context: Context, key: String, value: Int) {
        preferences(context).edit().putInt(key, value).apply()
    }

    /**
     * Stores value as Gson's JSON; type keeps generic element types that erasure would lose.
     */
    fun setSharedObjects(context: Context, key: String, value: Any, type: Type) {
        // The JSON is kept as a plain string under key, so getSharedString returns the JSON text.
        setSharedString(context, key, Gson().toJson(value, type))
    }
}
