/*
 * Settings screen that shows the app version, the folder for extracted APKs, and entries for saved
 * APKs and file format. Choosing the APK folder first asks for storage permission, then opens a
 * directory chooser. The chosen folder is stored in shared preferences under
 * EXTRACTED_APK_DIRECTORY_PATH and shown on screen. The path field carries the stored folder from
 * setData into the chooser as its starting folder and changes when a new one is picked. An ad
 * loads at the bottom unless the no-ad purchase is stored, and closing the screen slides it out to
 * the right.
 */
package com.welnotec.apkextractor.slidingmenu

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.alerts.AlertDialogs
import com.welnotec.apkextractor.alerts.Toasts
import com.welnotec.apkextractor.customviews.CustomTextView
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys
import com.welnotec.apkextractor.screens.SavedApksScreen
import com.welnotec.apkextractor.util.handlePermission
import com.welnotec.apkextractor.util.show
import com.welnotec.apkextractor.util.startLoadAd
import net.rdrei.android.dirchooser.DirectoryChooserActivity
import net.rdrei.android.dirchooser.DirectoryChooserConfig

class SettingsScreen : AppCompatActivity() {

    //for file chooser
    private var path: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_screen)
        initHeader()
        setData()
        setListener()
        if (!AppSharedPreferences.getSharedBooleanDefaultFalse(
                this,
                Keys.NO_AD_PURCHASED
            )
        ) {
            loadAd()
        }
    }

    private fun loadAd() {
        // Once the ad is shown, move the version text from the bottom to above the ad
        this.startLoadAd(findViewById(R.id.frameLayoutAdContainer)) { adView ->
            val layoutParams =
                findViewById<CustomTextView?>(R.id.textViewVersion)?.layoutParams as RelativeLayout.LayoutParams
            // Passing 0 as the subject clears ALIGN_PARENT_BOTTOM, so it cannot conflict with the
            // ABOVE rule added next.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
            layoutParams.addRule(RelativeLayout.ABOVE, adView.id)
            findViewById<CustomTextView?>(R.id.textViewVersion)?.layoutParams = layoutParams
        }
    }

    private fun setListener() {
        findViewById<LinearLayout?>(R.id.linearLayoutApksPath)?.setOnClickListener {
            // The callback result picks the branch: with permission the chooser opens, and without
            // it a long snackbar shows the storage permission text.
            this.handlePermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { hasPermission ->
                if (hasPermission) {
                    openApksPathScreen()
                } else {
                    Toasts.showSnackbar(
                        this,
                        getString(R.string.storage_permission_text),
                        Toast.LENGTH_LONG
                    )
                }
            }
        }

        findViewById<LinearLayout?>(R.id.linearLayoutSavedApks)?.setOnClickListener {
            openSavedApksScreen()
        }

        findViewById<LinearLayout?>(R.id.linearLayoutFileFormat)?.setOnClickListener {
            AlertDialogs.showCustomAlertDialog(this)
        }

    }

    private fun setData() {
        // Builds the version text in two parts, for example label "Version" with versionName 1.2
        // gives "(Version 1.2)". The version name and closing bracket are appended only if the
        // package lookup succeeds, so when it throws, the text keeps only the opening part.
        var version = "(" + resources.getString(R.string.version) + " "
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            version += (pInfo.versionName + ")")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        findViewById<CustomTextView?>(R.id.textViewVersion)?.setText(version)
        path = AppSharedPreferences.getSharedString(
            this,
            Keys.EXTRACTED_APK_DIRECTORY_PATH
        )
        // When path is null, the path view keeps the text the layout gave it.
        if (path != null) {
            findViewById<CustomTextView?>(R.id.textViewPath)?.setText(path)
        }
    }

    private fun initHeader() {
        findViewById<CustomTextView?>(R.id.textViewLeft1)?.show()
        findViewById<CustomTextView?>(R.id.textViewLeft1)?.setText(R.string.settings_text)
        findViewById<ImageView?>(R.id.imageViewLeft)?.show()
        findViewById<ImageView?>(R.id.imageViewLeft)?.setImageResource(R.drawable.back_icon_selector)
        findViewById<ImageView?>(R.id.imageViewLeft)?.setOnClickListener { onBackPressed() }
    }


    private fun openSavedApksScreen() {

        val i = Intent(this, SavedApksScreen::class.java)
        startActivity(i)
        // Slides the saved-APK screen in from the right while this screen stays still.
        overridePendingTransition(R.anim.righttoleft_anim, R.anim.no_anim)
    }

    /**
     * Request code DIRECTORY_REQUEST_CODE ties this launch to the check in onActivityResult.
     */
    fun openApksPathScreen() {
        val chooserIntent = Intent(this, DirectoryChooserActivity::class.java)
        val config = DirectoryChooserConfig.builder()
            .newDirectoryName(getString(R.string.application_name))
            .initialDirectory(path)
            .allowNewDirectoryNameModification(true)
            .build()
        chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config)
        startActivityForResult(chooserIntent, Keys.DIRECTORY_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both checks must pass: the request code must match the launch in openApksPathScreen, and
        // the chooser must report a selection. A cancel or any other result leaves path and the
        // stored preference unchanged.
        if ((requestCode == Keys.DIRECTORY_REQUEST_CODE) && (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED)) {
            val dir =
                data?.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR)
            // path takes the result even when it is null, but the preference and the path text
            // change only for a non-null folder.
            path = dir
            if (dir != null) {
                AppSharedPreferences.setSharedString(
                    this,
                    Keys.EXTRACTED_APK_DIRECTORY_PATH,
                    dir
                )
                findViewById<CustomTextView?>(R.id.textViewPath)?.setText(dir)
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.no_anim, R.anim.pullright_anim)
    }
}
