/*
 * Shows the ask-to-rate dialog now and then and, on Rate, opens the app's store page. Each call
 * advances a launch counter kept in the shared preferences, and the dialog appears only when that
 * counter wraps to 0. A stored boolean that only stopAsking clears turns the whole check off for
 * good. Later clears nothing, so the counter keeps cycling and the dialog returns on a later wrap.
 */
package com.welnotec.apkextractor.alerts

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys
import com.welnotec.apkextractor.util.Utils

object RateDialog {
    /**
     * Counts launches; every SHOW_DIALOG_ON_APP_LAUNCH_TIMES-th one asks to rate, until Rate or
     * Never is chosen. Later starts the count again.
     */
    fun checkRateDialog(context: Context) {
        if (!AppSharedPreferences.getSharedBooleanDefaultTrue(context, Keys.SHOULD_SHOW_RATE_DIALOG)) return
        // The remainder keeps the stored count between 0 and SHOW_DIALOG_ON_APP_LAUNCH_TIMES - 1.
        // For example, with a limit of 5, a stored 4 becomes (4 + 1) % 5 = 0, so this call shows
        // the dialog.
        val openTimes = (AppSharedPreferences.getSharedInt(context, Keys.APP_OPEN_TIMES) + 1) % Keys.SHOW_DIALOG_ON_APP_LAUNCH_TIMES
        // The count is saved before the check below, so calls that return without a dialog still
        // move it forward.
        AppSharedPreferences.setSharedInt(context, Keys.APP_OPEN_TIMES, openTimes)
        if (openTimes != 0) return

        AlertDialog.Builder(context, Utils.dialogTheme)
            .setTitle(R.string.rate_dialog_title)
            .setMessage(R.string.rate_dialog_message)
            .setPositiveButton(R.string.rate_now) { _, _ ->
                stopAsking(context)
                // The market link and the web link share this path, so both open the same listing.
                val page = "details?id=${context.packageName}"
                try {
                    // A market: link needs an app that handles it; without one, startActivity
                    // throws ActivityNotFoundException.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$page")))
                } catch (exception: ActivityNotFoundException) {
                    // The https form of the same page, which a browser can open.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$page")))
                }
            }
            .setNeutralButton(R.string.later, null)
            .setNegativeButton(R.string.never) { _, _ -> stopAsking(context) }
            .show()
    }

    private fun stopAsking(context: Context) {
        AppSharedPreferences.setSharedBoolean(context, Keys.SHOULD_SHOW_RATE_DIALOG, false)
    }
}
