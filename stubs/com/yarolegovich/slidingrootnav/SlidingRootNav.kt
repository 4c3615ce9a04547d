// Stand-in for the sliding-root-nav library, which the Maven registry does not serve: puts a menu
// layout behind the activity's content; opening shows the menu and scales the content aside.
package com.yarolegovich.slidingrootnav

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

interface SlidingRootNav {
    val isMenuOpened: Boolean
    val isMenuClosed: Boolean
    val layout: SlidingRootNavLayout
    fun openMenu(animated: Boolean)
    fun closeMenu(animated: Boolean)
}

/**
 * Unlike the library, which also opens and closes the menu by dragging the content, this stub
 * changes state only through openMenu and closeMenu, with a fixed 300 ms animation and a shift of
 * 0.6 of the width.
 */
class SlidingRootNavLayout(context: Context, private val menuView: View, private val rootView: View, private val rootViewScale: Float) : FrameLayout(context), SlidingRootNav {
    override var isMenuOpened = false
        private set
    override val isMenuClosed get() = !isMenuOpened
    override val layout get() = this

    init {
        menuView.visibility = View.INVISIBLE
        addView(menuView)
        addView(rootView)
    }

    override fun openMenu(animated: Boolean) {
        isMenuOpened = true
        menuView.visibility = View.VISIBLE
        rootView.animate().scaleX(rootViewScale).scaleY(rootViewScale).translationX(width * 0.6f).setDuration(if (animated) 300L else 0L)
    }

    override fun closeMenu(animated: Boolean) {
        isMenuOpened = false
        menuView.visibility = View.INVISIBLE
        rootView.animate().scaleX(1f).scaleY(1f).translationX(0f).setDuration(if (animated) 300L else 0L)
    }
}

class SlidingRootNavBuilder(private val activity: Activity) {
    private var menuLayoutId = 0
    private var rootViewScale = 1f

    fun withMenuLayout(layoutId: Int) = apply { menuLayoutId = layoutId }

    fun withRootViewScale(scale: Float) = apply { rootViewScale = scale }

    fun inject(): SlidingRootNav {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val rootView = content.getChildAt(0)
        content.removeView(rootView)
        val menuView = LayoutInflater.from(activity).inflate(menuLayoutId, content, false)
        val layout = SlidingRootNavLayout(activity, menuView, rootView, rootViewScale)
        content.addView(layout)
        return layout
    }
}
