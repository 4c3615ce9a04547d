/*
 * Drives the app's screens under Robolectric, starting each test from a home screen that lists one
 * installed package named Alpha. A screen that another screen launches is built by open() from the
 * very intent that was started, so each test checks the navigation before it creates the next
 * activity. extract() taps a home row and then polls until the copy appears in folder(), so every
 * test that extracts grants storage first. Preferences for the APK folder and the file format, set
 * through the settings screen, decide where and under which name later extractions and shares
 * land.
 */
package com.welnotec.apkextractor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welnotec.apkextractor.customviews.CustomToolbar
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys
import com.welnotec.apkextractor.screens.HomeScreen
import com.welnotec.apkextractor.screens.SavedApksScreen
import com.welnotec.apkextractor.slidingmenu.PrivacyPolicyScreen
import com.welnotec.apkextractor.slidingmenu.SettingsScreen
import net.rdrei.android.dirchooser.DirectoryChooserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    /**
     * Set anew by start() before each test, so no test sees another's home activity.
     */
    private lateinit var home: HomeScreen

    @Before
    fun start() {
        // The package is installed before startApp(), and later lookups by the name Alpha rely on
        // that order.
        installApp("Alpha", "com.example.alpha")
        home = startApp()
    }

    /**
     * Fails unless the last intent started from `from` names `type` exactly, then builds `type`
     * from that same intent so that its extras reach the new screen. An intent without a component
     * throws here rather than failing the assertion.
     */
    private fun <T : Activity> open(type: Class<T>, from: Activity): T {
        val intent = startedIntent(from)
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Opens the sliding menu from the header and taps one of its rows. */
    private fun tapMenuRow(rowId: Int) {
        // The menu icon is clicked first, and only then the row inside the opened menu.
        home.findViewById<CustomToolbar>(R.id.customToolbar).imageViewLeft.performClick()
        home.findViewById<View>(rowId).performClick()
    }

    /**
     * fileName defaults to the app name; the file-format test passes the longer name it expects.
     * The method returns only once the file exists under folder().
     */
    private fun extract(name: String, fileName: String = name): File {
        row(home, name).performClick()
        val copy = File(folder(), "$fileName.apk")
        waitUntil { copy.exists() }
        return copy
    }

    @Test
    fun savedApksListsTheFolderWithIconsOfInstalledPackagesAndSharesOnTap() {
        grantStorage()
        extract("Alpha")
        File("target/resources.apk").copyTo(File(folder(), "Own.apk"))
        val icon = context.packageManager.getApplicationIcon("com.example.alpha")
        shadowOf(context.packageManager).setApplicationIcon(context.packageName, icon)

        // Popup item 2 must launch the saved APKs screen, and open() checks that.
        tapPopupItem(home, 2)
        val saved = open(SavedApksScreen::class.java, home)
        val list = saved.findViewById<RecyclerView>(R.id.recyclerViewSavedApks)
        // The adapter is set later, so the test polls before it reads any rows.
        waitUntil { list.adapter != null }
        val rows = rows(list).associateBy { it.findViewById<TextView>(R.id.textViewAppName).text.toString() }
        assertEquals(setOf("Alpha.apk", "Own.apk"), rows.keys)
        assertEquals(icon, rows["Own.apk"]!!.findViewById<ImageView>(R.id.imageViewAppIcon).drawable)
        // Alpha.apk contains only the text "apk of com.example.alpha", which gives no package, so
        // its row shows no icon.
        assertNull(rows["Alpha.apk"]!!.findViewById<ImageView>(R.id.imageViewAppIcon).drawable)

        rows["Alpha.apk"]!!.performClick()
        // Tapping a saved row shares a single file through ACTION_SEND.
        val sent = startedIntent(saved)
        assertEquals(Intent.ACTION_SEND, sent.action)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reading the shared Uri through the content resolver must return the extracted bytes.
        assertEquals("apk of com.example.alpha", context.contentResolver.openInputStream(uri)!!.reader().readText())

        saved.onBackPressed()
        assertTrue(saved.isFinishing)
    }

    @Test
    fun savedApksWithoutPermissionShowsSnackbarAndNoList() {
        // Built directly without a storage grant, so the permission request is answered with a
        // denial.
        val saved = Robolectric.buildActivity(SavedApksScreen::class.java).setup().get()
        answerPermissions(saved, granted = false)
        assertEquals(saved.getString(R.string.storage_permission_text), snackbarText(saved))
        // A null adapter means the list is never filled after a denial.
        assertNull(saved.findViewById<RecyclerView>(R.id.recyclerViewSavedApks).adapter)
    }

    @Test
    fun savedApksOfAMissingFolderIsEmpty() {
        grantStorage()
        // Points the folder preference at a path under the cache that does not exist.
        AppSharedPreferences.setSharedString(context, Keys.EXTRACTED_APK_DIRECTORY_PATH, File(context.cacheDir, "gone").path)
        val list = Robolectric.buildActivity(SavedApksScreen::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerViewSavedApks)
        waitUntil { list.adapter != null }
        // A missing folder yields an empty list, not an error.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun privacyPolicyShowsTheBundledPage() {
        tapMenuRow(R.id.relativeLayoutPrivacyPolicy)
        val policy = open(PrivacyPolicyScreen::class.java, home)
        // The policy page is loaded from the app's bundled assets and not from the network.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(policy.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(context.assets.open("privacy_policy.html").reader().readText().contains("Privacy policy"))
    }

    @Test
    fun settingsShowsVersionAndFolderAndStoresAChosenFolder() {
        grantStorage()
        tapMenuRow(R.id.relativeLayoutSettings)
        val settings = open(SettingsScreen::class.java, home)
        assertEquals("(Version 1.0)", settings.findViewById<TextView>(R.id.textViewVersion).text.toString())
        val path = settings.findViewById<TextView>(R.id.textViewPath)
        // Before any choice, the path shown matches folder().
        assertEquals(folder().path, path.text.toString())

        settings.findViewById<View>(R.id.linearLayoutApksPath).performClick()
        idle()
        val request = shadowOf(settings).nextStartedActivityForResult
        // The directory chooser is started with request code 101.
        assertEquals(101, request.requestCode)
        val chosen = File(Environment.getExternalStorageDirectory(), "Chosen").apply { mkdirs() }
        // This simulates the chooser returning the chosen path as a string extra.
        shadowOf(settings).receiveResult(request.intent, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
            Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, chosen.path))
        assertEquals(chosen.path, path.text.toString())

        row(home, "Alpha").findViewById<View>(R.id.imageViewShare).performClick()
        // Sharing from home now copies into the chosen folder and sends exactly one Uri with
        // ACTION_SEND_MULTIPLE.
        val uri = startedIntent(home) { it.action == Intent.ACTION_SEND_MULTIPLE }.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        assertTrue(File(chosen, "Alpha.apk").exists())
        assertEquals("apk of com.example.alpha", context.contentResolver.openInputStream(uri)!!.reader().readText())

        settings.findViewById<View>(R.id.linearLayoutSavedApks).performClick()
        // The saved APKs row in settings also leads to SavedApksScreen.
        open(SavedApksScreen::class.java, settings)
    }

    @Test
    fun cancelledFolderChoiceChangesNothing() {
        grantStorage()
        val settings = Robolectric.buildActivity(SettingsScreen::class.java).setup().get()
        val before = folder().path
        settings.findViewById<View>(R.id.linearLayoutApksPath).performClick()
        idle()
        // A cancelled result carries null data, and both the stored folder and the text shown must
        // stay as they were.
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(before, folder().path)
        assertEquals(before, settings.findViewById<TextView>(R.id.textViewPath).text.toString())
    }

    @Test
    fun directoryChooserListsFoldersAndReturnsTheConfirmedOne() {
        grantStorage()
        // Sub is created before the chooser is built, so it is the first folder listed.
        File(folder(), "Sub").mkdirs()
        val settings = Robolectric.buildActivity(SettingsScreen::class.java).setup().get()
        settings.findViewById<View>(R.id.linearLayoutApksPath).performClick()
        idle()
        // Built from the intent that settings started, so the chooser opens in folder().
        val chooser = Robolectric.buildActivity(DirectoryChooserActivity::class.java, shadowOf(settings).nextStartedActivityForResult.intent).setup().get()
        val list = chooser.findViewById<ListView>(net.rdrei.android.dirchooser.R.id.directoryList)
        assertEquals("Sub", list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        chooser.findViewById<View>(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick()
        assertEquals(DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED, shadowOf(chooser).resultCode)
        // After Sub is selected and confirmed, the chooser returns the full path of Sub.
        assertEquals(File(folder(), "Sub").path, shadowOf(chooser).resultIntent.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR))
    }

    @Test
    fun fileFormatDialogStoresChoicesAndExtractionNamesFollow() {
        grantStorage()
        val settings = Robolectric.buildActivity(SettingsScreen::class.java).setup().get()
        settings.findViewById<View>(R.id.linearLayoutFileFormat).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The list is laid out so that getChildAt on the next lines finds rows.
        val options = dialog.listView.also { layOut(it) }
        // Only the first of the four name parts starts out checked.
        assertEquals(listOf(true, false, false, false), (0..3).map { options.isItemChecked(it) })
        (1..3).forEach { options.performItemClick(options.getChildAt(it), it, it.toLong()) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The choice is stored only after the positive button is clicked and the looper runs.
        assertTrue(AppSharedPreferences.getSharedBooleanDefaultFalse(context, Keys.FILE_FORMAT_VERSION_CODE))

        // With all four parts on, the expected name joins the app name, the package name and two
        // further parts with underscores.
        extract("Alpha", "Alpha_com.example.alpha_21_2.1")
    }
}
