/*
 * Shows a privacy policy page bundled with the app in a web view, under a header with a back
 * button. Unless the no-ad purchase is stored, it also loads an ad below the page. onCreate sets
 * the layout before the header and web view are set up, because both look up their views in it.
 * Closing the screen plays a slide-down animation, which pairs with the slide-up the sliding menu
 * uses when it opens this screen.
 */
package com.welnotec.apkextractor.slidingmenu

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.customviews.CustomTextView
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys
import com.welnotec.apkextractor.util.show
import com.welnotec.apkextractor.util.startLoadAd

class PrivacyPolicyScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_policy_screen)
        initHeader()
        setWebView()
        // The NO_AD_PURCHASED flag defaults to false, so an ad loads until that purchase has been
        // stored.
        if (!AppSharedPreferences.getSharedBooleanDefaultFalse(
                this,
                Keys.NO_AD_PURCHASED
            )
        ) {
            loadAd()
        }
    }

    private fun loadAd() {
        // Once the ad is shown, keep the web view above it
        this.startLoadAd(findViewById(R.id.frameLayoutAdContainer)) { adView ->
            val layoutParams =
                findViewById<WebView?>(R.id.webView)?.layoutParams as RelativeLayout.LayoutParams
            // The web view's params are cast to RelativeLayout params, so the web view must sit
            // directly in a RelativeLayout; the ABOVE rule uses the ad view's id as its anchor.
            layoutParams.addRule(RelativeLayout.ABOVE, adView.id)
            findViewById<WebView?>(R.id.webView)?.layoutParams = layoutParams
        }
    }

    private fun initHeader() {
        findViewById<CustomTextView?>(R.id.textViewLeft1)?.show()
        findViewById<CustomTextView?>(R.id.textViewLeft1)?.setText(R.string.privacy_policy_text)
        findViewById<ImageView?>(R.id.imageViewLeft)?.show()
        findViewById<ImageView?>(R.id.imageViewLeft)?.setImageResource(R.drawable.back_icon_selector)
        findViewById<ImageView?>(R.id.imageViewLeft)?.setOnClickListener { onBackPressed() }
    }

    private fun setWebView() {
        findViewById<WebView?>(R.id.webView)?.loadUrl("file:///android_asset/privacy_policy.html")
        // JavaScript is enabled after loadUrl is called, and the page comes from the app's assets
        // folder rather than the network.
        findViewById<WebView?>(R.id.webView)?.settings?.javaScriptEnabled = true
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.no_anim, R.anim.slidedown_anim)
    }
}
