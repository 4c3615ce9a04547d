/*
 * Provides a text view that asks the Google Play services font provider for a typeface by family
 * name and applies it once it is retrieved. The name starts as a default, and the fontName XML
 * attribute can replace it before setFont builds the request. One background handler, shared by
 * every instance, carries the request.
 */
package com.welnotec.apkextractor.customviews

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import com.welnotec.apkextractor.R

class CustomTextView : AppCompatTextView {

    private var fontName = "Donegal One"

    /**
     * A view built from code has no attributes, so the default family name is requested.
     */
    constructor(context: Context) : super(context) {
        setFont()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
        setFont()
    }


    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
        setFont()
    }


    /**
     * This must run before setFont so that the request uses the name read from XML.
     */
    private fun init(context: Context, attrs: AttributeSet) {
        attrs.let {
            val attrType = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView)
            val count = attrType.indexCount
            // The guard keeps the do-while from reading index 0 when no attributes are set.
            if (count > 0) {
                var i = 0
                do {
                    val attr = attrType.getIndex(i)
                    if (attr == R.styleable.CustomTextView_fontName) {
                        fontName = attrType.getString(attr).orEmpty()
                    }
                    i++
                } while (i < count)
            }

            // The typed array is recycled only after the loop, because reading it after recycle is
            // not allowed.
            attrType.recycle()
        }
    }

    private fun setFont() {
        val request = FontRequest("com.google.android.gms.fonts",
                "com.google.android.gms",
                "name=${fontName}",
                R.array.com_google_android_gms_fonts_certs)

        val callback = object : FontsContractCompat.FontRequestCallback() {
            override fun onTypefaceRetrieved(typeface: Typeface) {
                setTypeface(typeface)
            }

            override fun onTypefaceRequestFailed(reason: Int) {

            }
        }

        // The font request runs on the handler thread that all views share, off the thread that
        // built the view.
        FontsContractCompat.requestFont(context, request, callback, fontHandler)
    }

    companion object {
        /**
         * The handler is created once, on first use by any instance; its thread is started here
         * and is never quit.
         */
        private val fontHandler by lazy {
            val thread = HandlerThread("fonts")
            thread.start()
            Handler(thread.getLooper())
        }
    }
}
