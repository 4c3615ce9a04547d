/*
 * Fixed app settings; APP_THEME decides which dialog style Utils.dialogTheme returns.
 */
package com.welnotec.apkextractor.util

object Constants {
    internal  val APP_THEME :Enums.Theme = Enums.Theme.LIGHT
    internal  const val SPLASH_TIME = 500L
}
