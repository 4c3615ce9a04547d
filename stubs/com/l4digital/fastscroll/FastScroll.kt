// Stand-in for the fastscroll library, which the Maven registry does not serve: a RecyclerView
// that shows its adapter's section text at its right edge while the list scrolls.
package com.l4digital.fastscroll

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FastScroller {
    interface SectionIndexer {
        fun getSectionText(position: Int): String
    }
}

class FastScrollRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = 32 * resources.displayMetrics.density
    }
    private var sectionText: String? = null

    init {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (scrollState == SCROLL_STATE_IDLE) return // a layout alone, not a scroll
                val position = (layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: NO_POSITION
                sectionText = if (position == NO_POSITION) null else (adapter as? FastScroller.SectionIndexer)?.getSectionText(position)
                invalidate()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) {
                    sectionText = null
                    invalidate()
                }
            }
        })
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        sectionText?.let { canvas.drawText(it, width - paint.measureText(it) - paint.textSize, height / 2f, paint) }
    }
}
