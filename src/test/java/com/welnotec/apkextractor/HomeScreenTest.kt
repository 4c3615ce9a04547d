/*
 * Checks HomeScreen on a device with two user apps and one system app, installed before every
 * test. Each test starts the app fresh through the splash screen. It then drives the app list,
 * search box, row buttons, selection mode, popup menu and back button. The checks cover views,
 * stored preferences, files in the extraction folder and the intents the screen starts. Storage
 * permission is either granted up front with grantStorage or answered through the prompts the
 * screen raises. The first of those prompts comes when the screen starts.
 */
package com.welnotec.apkextractor

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SearchView
import android.widget.TextView
import com.github.lzyzsd.circleprogress.CircleProgress
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys
import com.welnotec.apkextractor.screens.HomeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : AppTest() {
    private lateinit var home: HomeScreen

    @Before
    fun start() {
        // Beta is installed before Alpha, so a sorted list proves sorting by name, not install
        // order.
        installApp("Beta", "com.example.beta")
        installApp("Alpha", "com.example.alpha")
        installApp("Clock", "com.example.clock", system = true)
        home = startApp()
    }

    @Test
    fun listsUserAppsSortedByNameWithProgress() {
        val names = rowNames(home)
        assertTrue(names.containsAll(listOf("Alpha", "Beta")))
        assertFalse("Clock" in names)
        assertEquals(names.sorted(), names)
        // The scan covers every installed application, system ones included, so both counts equal
        // the full total.
        val total = context.packageManager.getInstalledApplications(0).size
        assertEquals("Scanning...  $total/$total", home.findViewById<TextView>(R.id.textViewLoadingApps).text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.linearLayoutLoading).visibility)
        val alpha = row(home, "Alpha")
        assertEquals("com.example.alpha", alpha.findViewById<TextView>(R.id.textViewAppPackageName).text.toString())
        assertEquals(context.packageManager.getApplicationIcon("com.example.alpha"), alpha.findViewById<ImageView>(R.id.imageViewAppIcon).drawable)
        assertEquals(100, home.findViewById<CircleProgress>(R.id.circleProgress).progress)
        // The stored list also holds the system app, though the visible list leaves it out.
        val saved = AppSharedPreferences.getSharedString(context, Keys.ALL_APPS)!!
        assertTrue(listOf("com.example.alpha", "com.example.beta", "com.example.clock").all { it in saved })
        // Every text view, each row's two among them, requests its font on one shared thread.
        assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "fonts" })
    }

    @Test
    fun searchFiltersByCaseInsensitivePartOfTheName() {
        val searchView = home.findViewById<SearchView>(R.id.searchView)
        // The uppercase query matches only the lowercase eta inside Beta, which shows matching
        // ignores case.
        searchView.setQuery("ETA", false)
        // Filtering finishes asynchronously, so the count is polled.
        waitUntil { home.appsAdapter!!.itemCount == 1 }
        assertEquals(listOf("Beta"), rowNames(home))
        searchView.setQuery("nothing like it", false)
        waitUntil { home.appsAdapter!!.itemCount == 0 }
        // An empty query brings back the full user list, which includes more than the two
        // installed apps.
        searchView.setQuery("", false)
        waitUntil { home.appsAdapter!!.itemCount > 2 }
    }

    @Test
    fun tapAsksForStorageThenExtractsTheTappedAppEvenWhenFiltered() {
        // Denies the prompt raised at start, so the tap below has to prompt again.
        answerPermissions(home, granted = false)
        home.findViewById<SearchView>(R.id.searchView).setQuery("Beta", false)
        waitUntil { home.appsAdapter!!.itemCount == 1 }
        // The only visible row is at position 0. Extracting Beta shows the tap maps the filtered
        // position to the right app.
        row(home, "Beta").performClick()
        answerPermissions(home, granted = true)
        // The copy is named from the app name alone, matching the file-name format's default where
        // only the app name is on.
        val copy = File(folder(), "Beta.apk")
        waitUntil { copy.exists() }
        assertEquals("apk of com.example.beta", copy.readText())
        // The snackbar shows the message followed by the folder path.
        assertEquals(home.getString(R.string.apks_extracted_to_path) + folder().path, snackbarText(home))
    }

    @Test
    fun refusedStoragePermissionShowsSnackbarAndCopiesNothing() {
        answerPermissions(home, granted = false)
        row(home, "Alpha").performClick()
        // The second prompt, raised by the tap, is denied too.
        answerPermissions(home, granted = false)
        assertEquals(home.getString(R.string.storage_permission_text), snackbarText(home))
        assertFalse(File(folder(), "Alpha.apk").exists())
    }

    @Test
    fun shareExtractsThenSendsContentUris() {
        // Granted up front, so the share tap raises no prompt.
        grantStorage()
        row(home, "Alpha").findViewById<View>(R.id.imageViewShare).performClick()
        val sent = startedIntent(home)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        val uris = sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI is a content URI from the app's FileProvider. Reading it back depends on AppTest
        // clearing FileProvider's cached roots.
        assertEquals("com.welnotec.apkextractor.android.fileprovider", uris.single().authority)
        // Reading through the content resolver shows the URI points at the extracted copy.
        assertEquals("apk of com.example.alpha", context.contentResolver.openInputStream(uris.single())!!.reader().readText())
    }

    @Test
    fun infoOpensAppDetailsSettings() {
        row(home, "Alpha").findViewById<View>(R.id.imageViewInfo).performClick()
        val intent = startedIntent(home)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings screen is chosen by a package: URI naming the app.
        assertEquals(Uri.parse("package:com.example.alpha"), intent.data)
    }

    @Test
    fun longPressSelectsAndSelectAllTogglesEverything() {
        // A long press enters select mode with the pressed row already selected.
        row(home, "Alpha").performLongClick()
        idle()
        val count = home.findViewById<TextView>(R.id.textViewSelectCount)
        val total = home.appsAdapter!!.itemCount
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.relativeLayoutSelectMode).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.customToolbar).visibility)
        assertEquals("1 / $total", count.text.toString())
        assertTrue(row(home, "Alpha").findViewById<RadioButton>(R.id.radioButtonSelect).isChecked)

        // In select mode, a plain tap toggles the row's selection instead of extracting it.
        row(home, "Beta").performClick()
        assertEquals("2 / $total", count.text.toString())
        row(home, "Beta").performClick()
        assertEquals("1 / $total", count.text.toString())

        // The first tap selects every row. The second clears them all, and the label falls back to
        // its prompt text.
        home.findViewById<View>(R.id.linearLayoutSelectAll).performClick()
        assertEquals("$total / $total", count.text.toString())
        home.findViewById<View>(R.id.linearLayoutSelectAll).performClick()
        assertEquals(home.getString(R.string.select_apps), count.text.toString())
    }

    @Test
    fun popupSelectAllThenSaveAndShareSelected() {
        grantStorage()
        // Popup position 0 selects all rows and enters select mode.
        tapPopupItem(home, 0)
        assertTrue(home.isSelectMode)
        assertEquals(home.appsAdapter!!.itemCount, home.appsAdapter!!.selectedAppsCount)
        home.findViewById<View>(R.id.imageViewSaveSelectedApps).performClick()
        // Saving runs in the background, so the test waits until both copies exist.
        waitUntil { File(folder(), "Alpha.apk").exists() && File(folder(), "Beta.apk").exists() }

        home.findViewById<View>(R.id.imageViewShareSelectedApps).performClick()
        val sent = startedIntent(home)
        // The share intent carries one URI per selected app.
        assertEquals(home.appsAdapter!!.itemCount, sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun popupSwitchesBetweenSystemAndUserApps() {
        // Popup position 1 swaps the list to system apps and changes its own title to offer the
        // other list.
        tapPopupItem(home, 1)
        assertEquals(listOf("Clock"), rowNames(home))
        assertEquals(home.getString(R.string.show_user_apps), popupTitles()[1])
        tapPopupItem(home, 1)
        assertTrue("Alpha" in rowNames(home))
        assertEquals(home.getString(R.string.show_system_apps), popupTitles()[1])
    }

    @Test
    fun backClosesMenuThenLeavesSelectModeThenFinishes() {
        // Opens the sliding menu, so the first back press closes it instead of finishing.
        home.findViewById<com.welnotec.apkextractor.customviews.CustomToolbar>(R.id.customToolbar).imageViewLeft.performClick()
        home.onBackPressed()
        assertFalse(home.isFinishing)

        // Enters select mode, which the next back press leaves and clears.
        row(home, "Alpha").performLongClick()
        home.onBackPressed()
        assertFalse(home.isSelectMode)
        assertEquals(0, home.appsAdapter!!.selectedAppsCount)
        assertFalse(home.isFinishing)

        // With nothing open, back finishes the screen.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
