/*
 * Loads banner and interstitial ads with the Google Mobile Ads SDK and reports the outcome through
 * callbacks. For a banner, it builds an AdView, makes it the only child of the given container,
 * then shows or hides the container once loading ends. For an interstitial, the loaded ad goes to
 * the caller, who keeps it and later passes it to showInterstitialAd. The dismiss callback is
 * attached before the caller receives the ad.
 */
package com.welnotec.apkextractor.util

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

private const val BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"
private const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"

/**
 * Places a banner in container. onLoaded gets the container, a sibling that content can be laid
 * out above.
 */
fun startLoadAd(activity: Activity, container: FrameLayout?, onLoaded: (View) -> Unit, onFailed: () -> Unit = {}) {
    // A null container means the screen has no ad slot, so nothing loads and neither callback
    // runs.
    container ?: return
    val adView = AdView(activity)
    adView.setAdSize(AdSize.BANNER)
    adView.adUnitId = BANNER_AD_UNIT_ID
    adView.adListener = object : AdListener() {
        override fun onAdLoaded() {
            container.show()
            onLoaded(container)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            container.hide()
            onFailed()
        }
    }
    // Clearing first keeps exactly one AdView in the container when this runs again for the same
    // screen.
    container.removeAllViews()
    container.addView(adView)
    adView.loadAd(AdRequest.Builder().build())
}

fun Activity.startLoadAd(container: FrameLayout?, onLoaded: (View) -> Unit) {
    startLoadAd(this, container, onLoaded)
}

fun startLoadInterstitialAd(activity: Activity, onLoaded: (InterstitialAd) -> Unit, onClosed: () -> Unit, onFailed: () -> Unit) {
    InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            // Set before onLoaded, so onClosed is wired even if the caller shows the ad at once.
            interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    onClosed()
                }
            }
            onLoaded(interstitialAd)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            onFailed()
        }
    })
}

/**
 * A null ad, from a failed load or one that has not finished, shows nothing.
 */
fun showInterstitialAd(activity: Activity, interstitialAd: InterstitialAd?) {
    interstitialAd?.show(activity)
}
