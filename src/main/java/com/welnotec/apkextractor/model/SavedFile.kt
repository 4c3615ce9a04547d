package com.welnotec.apkextractor.model

import android.graphics.drawable.Drawable
import java.io.File

/**
 * One extracted APK in the saved folder. drawable is the icon of the installed package, if any.
 */
class SavedFile {
    var file: File? = null
    var name: String? = null
    var drawable: Drawable? = null
}
