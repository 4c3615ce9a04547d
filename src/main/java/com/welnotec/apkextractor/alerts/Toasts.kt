package com.welnotec.apkextractor.alerts

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar

object Toasts {
    /**
     * duration is a Toast length (Toast.LENGTH_SHORT or Toast.LENGTH_LONG). Nothing shows when
     * context is not an activity.
     */
    fun showSnackbar(context: Context, text: String, duration: Int) {
        val view = (context as? Activity)?.findViewById<View>(android.R.id.content) ?: return
        Snackbar.make(view, text, if (duration == Toast.LENGTH_LONG) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT).show()
    }
}
