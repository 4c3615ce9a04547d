/*
 * Checks the sliding menu rows, the rate dialog, and everything tied to ads: where banners sit,
 * whether the interstitial loads, and how buying the no-ads product removes them. Purchases go
 * straight into HomeScreen.onPurchasesUpdated as Purchase objects built from JSON, with no billing
 * connection. Rate dialog tests set the stored launch counter directly and call
 * RateDialog.checkRateDialog. They then compare ShadowDialog's latest dialog with earlier ones to
 * tell whether a new one appeared.
 */
package com.welnotec.apkextractor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.welnotec.apkextractor.alerts.RateDialog
import com.welnotec.apkextractor.customviews.CustomToolbar
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys
import com.welnotec.apkextractor.screens.HomeScreen
import com.welnotec.apkextractor.screens.SavedApksScreen
import com.welnotec.apkextractor.slidingmenu.PrivacyPolicyScreen
import com.welnotec.apkextractor.slidingmenu.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuAdsTest : AppTest() {
    /**
     * The path that both the market link and the web link to the app's store page end with.
     */
    private val storePage = "details?id=com.welnotec.apkextractor"

    /**
     * The JSON holds only the fields these tests use; state lets a test vary purchaseState.
     */
    private fun purchase(sku: String, state: Int = 0) =
        Purchase("""{"productId":"$sku","purchaseState":$state,"purchaseToken":"token-$sku","acknowledged":true}""", "signature")

    private fun buy(home: HomeScreen, purchase: Purchase) {
        // Reports an OK result with one purchase, the way the billing library answers a finished
        // purchase flow.
        home.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(purchase))
        idle()
    }

    private fun adContainer(activity: Activity) = activity.findViewById<FrameLayout>(R.id.frameLayoutAdContainer)

    /** The banner sits in the container and the content is laid out above the container. */
    private fun assertBannerBelow(activity: Activity, contentId: Int) {
        // One second of fake time lets the banner's load callback run and the layout rules change.
        idle(1000)
        assertTrue(adContainer(activity).getChildAt(0) is AdView)
        val rules = (activity.findViewById<View>(contentId).layoutParams as RelativeLayout.LayoutParams).rules
        // The ABOVE rule naming the container shows the view passed to onLoaded was used to lay
        // out the content.
        assertEquals(R.id.frameLayoutAdContainer, rules[RelativeLayout.ABOVE])
    }

    @Test
    fun slidingMenuOpensClosesAndStartsEachRow() {
        val home = startApp()
        val menuButton = home.findViewById<CustomToolbar>(R.id.customToolbar).imageViewLeft
        val invite = home.findViewById<View>(R.id.relativeLayoutInvite)
        menuButton.performClick()
        // isShown needs the row and all its parents visible, so it reflects whether the menu is
        // open.
        assertTrue(invite.isShown)
        menuButton.performClick()
        assertFalse(invite.isShown)

        invite.performClick()
        // Invite opens a chooser that wraps a plain text share.
        val chooser = startedIntent(home)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(home.getString(R.string.invite_desc_text)) && text.endsWith(storePage))

        home.findViewById<View>(R.id.relativeLayoutRate).performClick()
        // Activity checks are off by default, so the market link starts even with no app to handle
        // it.
        assertEquals(Uri.parse("market://$storePage"), startedIntent(home).data)
        home.findViewById<View>(R.id.relativeLayoutPrivacyPolicy).performClick()
        assertEquals(PrivacyPolicyScreen::class.java.name, startedIntent(home).component!!.className)
        home.findViewById<View>(R.id.relativeLayoutSettings).performClick()
        assertEquals(SettingsScreen::class.java.name, startedIntent(home).component!!.className)
    }

    @Test
    fun rateFallsBackToTheWebPageWhereNoAppTakesMarketLinks() {
        val home = startApp()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$storePage"))
        // Only the web link has an app registered to open it.
        shadowOf(context.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" }
        })
        // With checks on, starting an intent that nothing handles throws
        // ActivityNotFoundException, so the market link fails and the rate row falls back to the
        // web page.
        shadowOf(context).checkActivities(true)
        home.findViewById<View>(R.id.relativeLayoutRate).performClick()
        assertEquals(web.data, startedIntent(home).data)
    }

    @Test
    fun unpaidByDefaultAdsLoadAndTheRemoveAdsItemStays() {
        val home = startApp()
        assertBannerBelow(home, R.id.coordinatorLayoutContentContainer)
        // The interstitial has loaded and HomeScreen keeps it.
        assertNotNull(home.interstitialAd)
        // Position 3 is the remove-ads item. Without a finished purchase its title stays the same.
        tapPopupItem(home, 3)
        assertEquals(home.getString(R.string.remove_ads_caps), popupTitles()[3])
        val noAdsRow = home.findViewById<View>(R.id.relativeLayoutNoAds)
        assertEquals(View.VISIBLE, noAdsRow.visibility)
        noAdsRow.performClick()
        // Tapping the no-ads row alone completes no purchase, so the flag stays false.
        assertFalse(AppSharedPreferences.getSharedBooleanDefaultFalse(context, Keys.NO_AD_PURCHASED))
    }

    @Test
    fun otherScreensPlaceTheBannerBelowTheirContent() {
        assertBannerBelow(Robolectric.buildActivity(SavedApksScreen::class.java).setup().get(), R.id.recyclerViewSavedApks)
        assertBannerBelow(Robolectric.buildActivity(PrivacyPolicyScreen::class.java).setup().get(), R.id.webView)
        val settings = Robolectric.buildActivity(SettingsScreen::class.java).setup().get()
        assertBannerBelow(settings, R.id.textViewVersion)
        // A 0 in the rules array means the rule is unset, so the version text is no longer pinned
        // to the bottom where the banner sits.
        assertEquals(0, (settings.findViewById<View>(R.id.textViewVersion).layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.ALIGN_PARENT_BOTTOM])
    }

    @Test
    fun purchaseRemovesAdsEverywhere() {
        // Holding the controller shows whether the purchase replaces the activity.
        val controller = launchHome()
        val unpaid = controller.get()
        buy(unpaid, purchase(Keys.NO_ADS_SKU_ID))
        assertTrue(AppSharedPreferences.getSharedBooleanDefaultFalse(context, Keys.NO_AD_PURCHASED))

        val home = controller.get()
        // The purchase recreates HomeScreen, and the controller now returns the new instance.
        assertTrue(home !== unpaid)
        idle(1000)
        // The recreated screen adds no AdView, and no interstitial is loaded.
        assertEquals(0, adContainer(home).childCount)
        assertNull(home.interstitialAd)
        tapPopupItem(home, 0)
        // The remove-ads item is gone, leaving three popup items.
        assertEquals(3, popupTitles().size)
        assertEquals(View.GONE, home.findViewById<View>(R.id.relativeLayoutNoAds).visibility)
        // Each screen started after the purchase also leaves its ad container empty.
        for (screen in listOf(SavedApksScreen::class.java, SettingsScreen::class.java, PrivacyPolicyScreen::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            idle(1000)
            assertEquals(0, adContainer(activity).childCount)
        }
    }

    @Test
    fun otherSkuOrPendingPurchaseChangesNothing() {
        val controller = launchHome()
        val home = controller.get()
        buy(home, purchase("another.sku"))
        // The right product with a different purchaseState must not count as bought either.
        buy(home, purchase(Keys.NO_ADS_SKU_ID, state = 4))
        assertFalse(AppSharedPreferences.getSharedBooleanDefaultFalse(context, Keys.NO_AD_PURCHASED))
        // The same instance shows the screen was not recreated.
        assertSame(home, controller.get())
    }

    @Test
    fun rateDialogAsksOnTheFifthLaunchAndRateStopsIt() {
        // Two short of the limit L: starting the app counts one launch to L - 1 with no dialog,
        // and the direct call below wraps to 0 and shows it.
        AppSharedPreferences.setSharedInt(context, Keys.APP_OPEN_TIMES, Keys.SHOW_DIALOG_ON_APP_LAUNCH_TIMES - 2)
        val home = startApp()
        assertNull(ShadowDialog.getLatestDialog())
        RateDialog.checkRateDialog(home)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Rate clears the flag and opens the market link.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Uri.parse("market://$storePage"), startedIntent(home).data)
        // L more calls would wrap the counter again, but with the flag off none shows a dialog, so
        // the latest stays the same.
        repeat(Keys.SHOW_DIALOG_ON_APP_LAUNCH_TIMES) { RateDialog.checkRateDialog(home) }
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun rateDialogNeverStopsAskingAndLaterAsksAgain() {
        val home = startApp()
        // Set after start, so the next call takes L - 1 to L % L = 0 and shows the dialog.
        AppSharedPreferences.setSharedInt(context, Keys.APP_OPEN_TIMES, Keys.SHOW_DIALOG_ON_APP_LAUNCH_TIMES - 1)
        RateDialog.checkRateDialog(home)
        val later = ShadowDialog.getLatestDialog() as AlertDialog
        // Later keeps the flag on and leaves the counter at 0.
        later.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // The L-th of these calls wraps the counter again and shows a new dialog.
        repeat(Keys.SHOW_DIALOG_ON_APP_LAUNCH_TIMES) { RateDialog.checkRateDialog(home) }
        val never = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(never !== later)
        // Never clears the flag, so the L calls below show nothing.
        never.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        repeat(Keys.SHOW_DIALOG_ON_APP_LAUNCH_TIMES) { RateDialog.checkRateDialog(home) }
        assertSame(never, ShadowDialog.getLatestDialog())
    }
}
