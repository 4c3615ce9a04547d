/*
 * A popup menu entry: a title with an optional icon.
 */
package com.welnotec.apkextractor.model

import android.graphics.drawable.Drawable

class CustomPopupItem constructor(
    var icon: Drawable? = null,
    var title: String?
)
