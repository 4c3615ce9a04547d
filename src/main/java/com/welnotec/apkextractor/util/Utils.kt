/*
 * Converts dp to pixels and picks the alert dialog style that matches the configured theme.
 */
package com.welnotec.apkextractor.util

import android.content.Context
import android.util.DisplayMetrics

import com.welnotec.apkextractor.R

object Utils {
    fun dpToPx(dp: Float, context: Context): Float {
        // Scale is densityDpi divided by the 160 dpi baseline, so 10dp at 480 dpi gives 30px, not
        // rounded.
        val scale = (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        return (dp * scale)
    }
    val dialogTheme :Int
    get() {
        return when(Constants.APP_THEME){
            Enums.Theme.DARK -> {R.style.AlertDialogDark}
            Enums.Theme.LIGHT -> {R.style.AlertDialogLight}
            Enums.Theme.DAY_LIGHT -> {R.style.AlertDialogDayNight}
        }
    }
}
