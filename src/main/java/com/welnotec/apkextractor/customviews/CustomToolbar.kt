/*
 * Builds a header bar by inflating a layout with five image slots and five text slots: left,
 * second left, center, right and second right. It keeps a reference to each slot. Callers fill the
 * slots through initHeaderImages and initHeaderText and attach click handlers through the two
 * listener setters. Each of those methods changes only the slots whose argument is non-null, so
 * one call can set a single slot and leave the rest as they were.
 */
package com.welnotec.apkextractor.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.util.show

class CustomToolbar : RelativeLayout {
    /**
     * These are assigned in setUpViews, which every constructor calls, so they are set before any
     * public method can run.
     */
    lateinit var imageViewLeft: ImageView
    lateinit var imageViewLeft1: ImageView
    lateinit var imageViewCenter: ImageView
    lateinit var imageViewRight: ImageView
    lateinit var imageViewRight1: ImageView


    lateinit var textViewLeft: CustomTextView
    lateinit var textViewLeft1: CustomTextView
    lateinit var textViewCenter: CustomTextView
    lateinit var textViewRight: CustomTextView
    lateinit var textViewRight1: CustomTextView

    /**
     * Each constructor does the same inflation; only the superclass arguments differ.
     */
    constructor(context: Context) : super(context) {
        setUpViews()
    }


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setUpViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setUpViews()
    }


    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setUpViews()
    }


    private fun setUpViews() {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as the parent with attachToRoot false gives the inflated root layout params
        // from this RelativeLayout, but leaves it detached until addView below.
        val rootView = layoutInflater.inflate(R.layout.header_layout, this, false)


        // The lookups run on rootView because it is not yet a child of this view.
        imageViewLeft = rootView.findViewById(R.id.imageViewLeft)
        imageViewLeft1 = rootView.findViewById(R.id.imageViewLeft1)
        imageViewCenter = rootView.findViewById(R.id.imageViewCenter)
        textViewLeft = rootView.findViewById(R.id.textViewLeft)
        textViewLeft1 = rootView.findViewById(R.id.textViewLeft1)
        textViewCenter = rootView.findViewById(R.id.textViewCenter)
        imageViewRight = rootView.findViewById(R.id.imageViewRight)
        imageViewRight1 = rootView.findViewById(R.id.imageViewRight1)
        textViewRight = rootView.findViewById(R.id.textViewRight)
        textViewRight1 = rootView.findViewById(R.id.textViewRight1)




        // Without this call the inflated header never appears, since inflation did not attach it.
        addView(rootView)
    }


    /**
     * Takes drawable resource ids. For each non-null id, the matching image view has show called
     * on it and then gets the image. A null leaves that slot exactly as it was, so this method
     * cannot clear or hide an image set earlier. For example, initHeaderImages(back, null, null,
     * null, null) changes only imageViewLeft.
     */
    fun initHeaderImages(imageLeft: Int?,
                         imageLeft1: Int?,
                         imageRight: Int?,
                         imageRight1: Int?,
                         imageCenter: Int?) {

        imageLeft?.let {
            imageViewLeft.show()
            imageViewLeft.setImageResource(it)
        }
        imageLeft1?.let {
            imageViewLeft1.show()
            imageViewLeft1.setImageResource(it)
        }
        imageRight?.let {
            imageViewRight.show()
            imageViewRight.setImageResource(it)
        }
        imageRight1?.let {
            imageViewRight1.show()
            imageViewRight1.setImageResource(it)
        }
        imageCenter?.let {
            imageViewCenter.show()
            imageViewCenter.setImageResource(it)
        }
    }

    /**
     * Applies the same per-slot rule as initHeaderImages to the text views: a null string keeps
     * the current text and visibility.
     */
    fun initHeaderText(textLeft: String?,
                       textLeft1: String?,
                       textRight: String?,
                       textRight1: String?,
                       textCenter: String?) {

        textLeft?.let {
            textViewLeft.show()
            textViewLeft.text = it
        }
        textLeft1?.let {
            textViewLeft1.show()
            textViewLeft1.text = it
        }
        textRight?.let {
            textViewRight.show()
            textViewRight.text = it
        }
        textRight1?.let {
            textViewRight1.show()
            textViewRight1.text = it
        }
        textCenter?.let {
            textViewCenter.show()
            textViewCenter.text = it
        }

    }

    /**
     * Attaches each non-null listener to its image view; a null leaves any existing listener in
     * place rather than removing it.
     */
    fun setHeaderImageListener(imageLeftListener: OnClickListener?,
                               imageLeft1Listener: OnClickListener?,
                               imageRightListener: OnClickListener?,
                               imageRight1Listener: OnClickListener?,
                               imageCenterListener: OnClickListener?) {


        imageLeftListener?.let {
            imageViewLeft.setOnClickListener(it)
        }
        imageLeft1Listener?.let {
            imageViewLeft1.setOnClickListener(it)
        }
        imageRightListener?.let {
            imageViewRight.setOnClickListener(it)
        }
        imageRight1Listener?.let {
            imageViewRight1.setOnClickListener(it)
        }
        imageCenterListener?.let {
            imageViewCenter.setOnClickListener(it)
        }
    }

    /**
     * Works like setHeaderImageListener for the text views, with the same null rule.
     */
    fun setHeaderTextListener(textLeftListener: OnClickListener?,
                              textLeft1Listener: OnClickListener?,
                              textRightListener: OnClickListener?,
                              textRight1Listener: OnClickListener?,
                              textCenterListener: OnClickListener?) {

        textLeftListener?.let {
            textViewLeft.setOnClickListener(it)
        }
        textLeft1Listener?.let {
            textViewLeft1.setOnClickListener(it)
        }
        textRightListener?.let {
            textViewRight.setOnClickListener(it)
        }
        textRight1Listener?.let {
            textViewRight1.setOnClickListener(it)
        }
        textCenterListener?.let {
            textViewCenter.setOnClickListener(it)
        }
    }
}
