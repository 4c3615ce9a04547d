/*
 * Builds a sliding root navigation drawer over the given activity, with invite, rate, privacy
 * policy, settings and no-ads entries. The constructor's show flags hide entries. Every entry
 * except no-ads routes its clicks to this class's onClick, which closes the menu with animation
 * and then opens the chosen screen or the share chooser. No-ads clicks go to the caller's
 * listener, and visibleNoAds lets the caller show or hide that entry later. context must be an
 * Activity, because the builder and the screen transitions cast it.
 */
package com.welnotec.apkextractor.slidingmenu

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.util.hide
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder
import com.yarolegovich.slidingrootnav.SlidingRootNavLayout

class SlidingMenu(
    private val context: Context,
    private val showInvite: Boolean,
    private val showRate: Boolean,
    private val showPrivacyPolicy: Boolean,
    private val showSettings: Boolean,
    private val noAdsClickListener: View.OnClickListener
) : View.OnClickListener {

    var slidingMenu: SlidingRootNav? = null
    private var slidingRootNavLayout: SlidingRootNavLayout? = null
    private var relativeLayoutNoAds: RelativeLayout? = null

    init {
        initSlidingMenu()
    }

    private fun initSlidingMenu() {
        // withRootViewScale(0.75f) shrinks the main content to three quarters of its size while
        // the menu is open.
        slidingMenu = SlidingRootNavBuilder(context as Activity)
            .withMenuLayout(R.layout.sliding_menu_layout)
            .withRootViewScale(0.75f)
            .inject()
        // Menu entries are looked up in this layout, so it must be set before
        // setSlidingMenuClickListeners runs.
        slidingRootNavLayout = slidingMenu?.layout
        setSlidingMenuClickListeners()
    }

    private fun setSlidingMenuClickListeners() {
        val relativeLayoutInvite =
            slidingRootNavLayout?.findViewById<RelativeLayout?>(R.id.relativeLayoutInvite)
        val relativeLayoutRate =
            slidingRootNavLayout?.findViewById<RelativeLayout?>(R.id.relativeLayoutRate)
        val relativeLayoutPrivacy =
            slidingRootNavLayout?.findViewById<RelativeLayout?>(R.id.relativeLayoutPrivacyPolicy)
        val relativeLayoutSettings =
            slidingRootNavLayout?.findViewById<RelativeLayout?>(R.id.relativeLayoutSettings)
        // Kept in a field, unlike the other entries, so visibleNoAds can change it after
        // construction.
        relativeLayoutNoAds =
            slidingRootNavLayout?.findViewById<RelativeLayout?>(R.id.relativeLayoutNoAds)
        if (!showInvite) {
            relativeLayoutInvite?.hide()
        }
        if (!showRate) {
            relativeLayoutRate?.hide()
        }
        if (!showPrivacyPolicy) {
            relativeLayoutPrivacy?.hide()
        }
        if (!showSettings) {
            relativeLayoutSettings?.hide()
        }
        relativeLayoutInvite?.setOnClickListener(this)
        relativeLayoutRate?.setOnClickListener(this)
        relativeLayoutPrivacy?.setOnClickListener(this)
        relativeLayoutSettings?.setOnClickListener(this)
        relativeLayoutNoAds?.setOnClickListener(noAdsClickListener)
    }

    fun visibleNoAds(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden entry takes no space in the menu.
        relativeLayoutNoAds?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun openRateScreen() {
        val packageName = context.applicationInfo.packageName
        // Tries the store app's market URI first; if no activity handles it, opens the store web
        // page for the same package instead.
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    private fun openPrivacyPolicyScreen() {
        val i = Intent(context, PrivacyPolicyScreen::class.java)
        context.startActivity(i)
        (context as Activity).overridePendingTransition(R.anim.slideup_anim, R.anim.no_anim)
    }

    private fun openInviteScreen() {
        val appPackageName = context.applicationInfo.packageName
        val text = context.getString(R.string.invite_desc_text)
        // The share text is the invite description, then a new line, then a store link built from
        // this app's package name.
        val body = "$text\nAndroid : https://play.google.com/store/apps/details?id=$appPackageName"
        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body)
        sharingIntent.type = "text/*"
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.invite_text)))
    }

    override fun onClick(v: View) {
        // Ids not listed here do nothing, and that includes the no-ads entry, which has its own
        // listener.
        when (v.id) {
            R.id.relativeLayoutInvite -> {
                slidingMenu?.closeMenu(true)
                openInviteScreen()
            }
            R.id.relativeLayoutPrivacyPolicy -> {
                slidingMenu?.closeMenu(true)
                openPrivacyPolicyScreen()
            }
            R.id.relativeLayoutRate -> {
                slidingMenu?.closeMenu(true)
                openRateScreen()
            }
            R.id.relativeLayoutSettings -> {
                slidingMenu?.closeMenu(true)
                openSettingsScreen()
            }
        }
    }

    private fun openSettingsScreen() {
        val i = Intent(context, SettingsScreen::class.java)
        context.startActivity(i)
        (context as Activity).overridePendingTransition(R.anim.righttoleft_anim, R.anim.no_anim)
    }

    fun toggle() {
        // The menu opens only when it is known to be closed. When it is open, or slidingMenu is
        // null, control falls to closeMenu, which the safe call skips if slidingMenu is null.
        if (slidingMenu?.isMenuClosed == true) {
            slidingMenu?.openMenu(true)
        } else {
            slidingMenu?.closeMenu(true)
        }
    }
}
