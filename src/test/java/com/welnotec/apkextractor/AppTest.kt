package com.welnotec.apkextractor

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.welnotec.apkextractor.screens.HomeScreen
import com.welnotec.apkextractor.screens.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts the app as its launcher does and waits for the work that it hands to other threads.
 */
abstract class AppTest {
    val context: android.app.Application get() = RuntimeEnvironment.getApplication()

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            idle()
        }
    }

    /** Installs a package whose APK is a real file holding content. */
    fun installApp(name: String, packageName: String, system: Boolean = false, content: String = "apk of $packageName"): File {
        val apk = File(context.cacheDir, "$packageName.apk").apply { writeText(content) }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            versionName = "2.1"
            longVersionCode = 21
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = name
                sourceDir = apk.path
                publicSourceDir = apk.path
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        return apk
    }

    /** Runs the launcher activity until it opens HomeScreen, then starts that screen. */
    fun startApp(): HomeScreen {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launch).setup().get()
        idle(500)
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(HomeScreen::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        return Robolectric.buildActivity(HomeScreen::class.java, next).setup().get()
    }
}
