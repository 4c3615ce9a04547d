/*
 * Checks the splash screen's timing and the home screen it leads to. Fake time advances to 499 ms
 * and then 1 ms more, so the handover must fall at exactly 500 ms. The app is then started the
 * normal way to check the toolbar title.
 */
package com.welnotec.apkextractor

import com.welnotec.apkextractor.customviews.CustomToolbar
import com.welnotec.apkextractor.screens.HomeScreen
import com.welnotec.apkextractor.screens.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {
    @Test
    fun splashOpensHomeScreenAfterHalfASecond() {
        // Only create() runs, so the delayed handover is scheduled during creation.
        val splash = Robolectric.buildActivity(SplashScreen::class.java).create().get()
        idle(499)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(1)
        assertEquals(HomeScreen::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        val home = startApp()
        val toolbar = home.findViewById<CustomToolbar>(R.id.customToolbar)
        assertEquals(home.getString(R.string.app_name), toolbar.textViewLeft1.text.toString())
    }
}
