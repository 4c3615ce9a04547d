/*
 * Lists the theme choices; Utils.dialogTheme maps each one to a dialog style.
 */
package com.welnotec.apkextractor.util

class Enums {
    enum class Theme {
        DARK, LIGHT, DAY_LIGHT
    }
}
