/*
 * Shared Robolectric helpers for the app's screen tests. Tests install fake packages whose APKs
 * are real files in the cache folder, then start SplashScreen with the launcher intent and follow
 * it into HomeScreen. After that they drive views and read the results. The app hands work to
 * background threads, which post back to the paused main looper. So waitUntil alternates real
 * sleeps with running the looper until a condition holds. Permission prompts and started screens
 * are read from the activity shadow's queue of started intents.
 */
package com.welnotec.apkextractor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.welnotec.apkextractor.customviews.CustomToolbar
import com.welnotec.apkextractor.model.CustomPopupItem
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys
import com.welnotec.apkextractor.screens.HomeScreen
import com.welnotec.apkextractor.screens.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * Starts the app as its launcher does and waits for the work that it hands to other threads.
 */
abstract class AppTest {
    val context: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots in a static cache, while each test gets new storage folders. */
    @Before
    fun clearFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Moves the paused main looper forward by millis of fake time and runs every task due by then.
     * With 0, only tasks already due run.
     */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    fun waitUntil(condition: () -> Boolean) {
        // Gives up after 10 seconds of wall-clock time. The sleep lets background threads
        // progress, and idle() then delivers what they posted to the main thread.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            idle()
        }
    }

    /** Installs a package whose APK is a real file holding content. */
    fun installApp(name: String, packageName: String, system: Boolean = false, content: String = "apk of $packageName"): File {
        // Each APK is named after its package, so every installed app has its own file. Copy tests
        // compare extracted files against content.
        val apk = File(context.cacheDir, "$packageName.apk").apply { writeText(content) }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            // Every installed package reports version name 2.1 and version code 21.
            versionName = "2.1"
            longVersionCode = 21
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = name
                sourceDir = apk.path
                publicSourceDir = apk.path
                // FLAG_SYSTEM puts the package in HomeScreen's system list instead of its user
                // list.
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        // Each package gets its own drawable object, so a row's ImageView can be compared with
        // what the package manager returns.
        shadowOf(context.packageManager).setApplicationIcon(packageName, ColorDrawable(packageName.length))
        return apk
    }

    /** The extraction folder that the app has stored. */
    fun folder() = File(AppSharedPreferences.getSharedString(context, Keys.EXTRACTED_APK_DIRECTORY_PATH)!!)

    fun grantStorage() {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Answers the activity's latest permission prompt as its user would. */
    fun answerPermissions(activity: Activity, granted: Boolean) {
        var request: Intent? = null
        // Drains the whole queue and keeps only the last permission request, dropping earlier
        // prompts and any other intents. If no prompt was queued, request stays null.
        while (true) {
            val next = shadowOf(activity).nextStartedActivityForResult ?: break
            if (next.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) request = next.intent
        }
        val names = request!!.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Every requested permission gets the same answer.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // Delivers the answer to the activity's registered permission callback, as the system
        // would after a user choice. idle() then runs that callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        idle()
    }

    /** Waits for the next activity that the app starts with an intent that matches. */
    fun startedIntent(activity: Activity, matches: (Intent) -> Boolean = { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }): Intent {
        var intent: Intent? = null
        // Each poll takes one intent off the queue, so intents that do not match are discarded,
        // not saved for later.
        waitUntil {
            intent = shadowOf(activity).nextStartedActivity
            intent != null && matches(intent!!)
        }
        return intent!!
    }

    /** Snackbars queue app-wide, so one left from an earlier test is first let go. */
    fun snackbarText(activity: Activity): String? {
        idle(1000)
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    fun layOut(view: View) {
        // A fixed 1000 by 4000 pixel size gives the small test lists room to bind every row, so
        // each adapter position has a view holder.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1000, 4000)
    }

    /** The laid-out rows of a list, in adapter order. */
    fun rows(recyclerView: RecyclerView): List<View> {
        layOut(recyclerView)
        // The !! fails for any position that was not laid out within that size.
        return (0 until recyclerView.adapter!!.itemCount).map { recyclerView.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun homeRows(home: HomeScreen): List<View> {
        // appsAdapter is set only after the app list has loaded off the main thread.
        waitUntil { home.appsAdapter != null }
        return rows(home.findViewById(R.id.recyclerViewApps))
    }

    fun rowNames(home: HomeScreen) = homeRows(home).map { it.findViewById<TextView>(R.id.textViewAppName).text.toString() }

    fun row(home: HomeScreen, name: String) = homeRows(home).first { it.findViewById<TextView>(R.id.textViewAppName).text == name }

    /** Opens the header's popup menu and taps the item at position. */
    fun tapPopupItem(home: HomeScreen, position: Int) {
        home.findViewById<CustomToolbar>(R.id.customToolbar).imageViewRight.performClick()
        idle()
        val list = findListView(shadowOf(context).latestPopupWindow.contentView)!!
        // performItemClick passes the row view, the position and an id equal to the position to
        // the list's item listener.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    fun popupTitles(): List<String?> {
        val list = findListView(shadowOf(context).latestPopupWindow.contentView)!!
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as CustomPopupItem).title }
    }

    /**
     * Depth-first search that returns the first ListView found under view.
     */
    private fun findListView(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findListView(view.getChildAt(it)) }
        else -> null
    }

    /** Runs the launcher activity until it opens HomeScreen, then starts that screen. */
    fun startApp(): HomeScreen = launchHome().get()

    fun launchHome(): ActivityController<HomeScreen> {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // setup() takes the activity through create, start, resume and visible.
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launch).setup().get()
        // The splash hands over after 500 ms of fake time, which LaunchTest pins down exactly.
        idle(500)
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(HomeScreen::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        // HomeScreen starts with the very intent the splash sent, so anything the splash put in it
        // reaches the screen.
        return Robolectric.buildActivity(HomeScreen::class.java, next).setup()
    }
}
