package com.welnotec.apkextractor.alerts

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys
import com.welnotec.apkextractor.util.Utils

object AlertDialogs {
    /**
     * The file-name format dialog: which parts make the name of an extracted APK. The keys follow
     * the order of R.array.file_format_options, and only the app name is on by default.
     */
    fun showCustomAlertDialog(activity: Activity) {
        val keys = arrayOf(Keys.FILE_FORMAT_APP_NAME, Keys.FILE_FORMAT_PACKAGE_NAME, Keys.FILE_FORMAT_VERSION_NUMBER, Keys.FILE_FORMAT_VERSION_CODE)
        val checked = BooleanArray(keys.size) {
            if (it == 0) AppSharedPreferences.getSharedBooleanDefaultTrue(activity, keys[it])
            else AppSharedPreferences.getSharedBooleanDefaultFalse(activity, keys[it])
        }
        AlertDialog.Builder(activity, Utils.dialogTheme)
            .setTitle(R.string.file_format)
            .setMultiChoiceItems(R.array.file_format_options, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                keys.forEachIndexed { index, key -> AppSharedPreferences.setSharedBoolean(activity, key, checked[index]) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
