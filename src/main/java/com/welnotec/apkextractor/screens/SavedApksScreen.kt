/*
 * Lists every entry in the folder stored under EXTRACTED_APK_DIRECTORY_PATH and shares one when
 * its row is tapped. On creation it sets the header, asks for storage write permission and, unless
 * the ad-free flag is stored, loads an ad and keeps the list above it. Once permission is granted,
 * initData scans the folder inside doTask and fills savedFiles, and its second block builds the
 * adapter over that same list. A row tap passes that row's File to shareApp, which builds a send
 * intent and starts it.
 */
package com.welnotec.apkextractor.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.adapter.SavedApksAdapter
import com.welnotec.apkextractor.alerts.Toasts
import com.welnotec.apkextractor.model.SavedFile
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys
import com.welnotec.apkextractor.util.doTask
import com.welnotec.apkextractor.util.handlePermission
import com.welnotec.apkextractor.util.show
import com.welnotec.apkextractor.util.startLoadAd
import kotlinx.android.synthetic.main.saved_apks_screen.*
import java.io.File

class SavedApksScreen : AppCompatActivity() {
    /**
     * Filled only by initData and read by the adapter and the row click handler, which indexes it
     * directly by adapter position.
     */
    private val savedFiles = ArrayList<SavedFile>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.saved_apks_screen)
        initHeader()
        checkPermission()
        // The ad loads only when the stored NO_AD_PURCHASED flag reads false.
        if (!AppSharedPreferences.getSharedBooleanDefaultFalse(
                this,
                Keys.NO_AD_PURCHASED
            )
        )
            loadAd()
    }

    private fun loadAd() {
        // Once the ad view is shown, keep the list above it
        startLoadAd(frameLayoutAdContainer, { adView ->
            val params = recyclerViewSavedApks?.layoutParams as RelativeLayout.LayoutParams
            params.addRule(RelativeLayout.ABOVE, adView.id)
            recyclerViewSavedApks?.layoutParams = params
        })
    }

    private fun checkPermission() {
        // If permission is refused, initData never runs, so the list stays empty and only the
        // snackbar explains why.
        handlePermission(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            { result ->
                if (result)
                    initData()
                else
                    Toasts.showSnackbar(
                        this,
                        getString(R.string.storage_permission_text),
                        Toast.LENGTH_LONG
                    )
            }
        )
    }

    private fun initData() {
        doTask({
            val savedFilePathString =
                AppSharedPreferences.getSharedString(this, Keys.EXTRACTED_APK_DIRECTORY_PATH)
            // With no stored path nothing is scanned, and the adapter gets an empty list.
            savedFilePathString?.let {
                // listFiles returns null when the path is not a readable directory; every entry
                // found, APK or not, becomes a row.
                val files = File(it).listFiles() ?: arrayOf<File>()

                for (file in files) {
                    val savedFile = SavedFile()
                    try {
                        // Parses the archive file itself; for a non-APK this is null, and the icon
                        // lookup below then gets an empty package name.
                        val packageInfo: PackageInfo? = packageManager.getPackageArchiveInfo(
                            file.absolutePath,
                            0
                        )
                        // getApplicationIcon looks up an installed package, so an APK whose app is
                        // not installed throws NameNotFoundException and the row keeps no icon.
                        val drawable = packageManager.getApplicationIcon(
                            packageInfo?.packageName ?: ""
                        )
                        savedFile.drawable = drawable
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // These run outside the try, so each file still gets a row when its icon
                    // failed.
                    savedFile.file = file
                    savedFile.name = file.name
                    savedFiles.add(savedFile)
                }
            }
            true
        }, {
            setAdapter()
        })

    }

    private fun shareApp(file: File?) {
        // Created outside doTask so the second block starts the same instance the first block
        // filled.
        val intent = Intent()
        file?.let {
            doTask({
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.apk))
                // A wildcard type lets any app that accepts sends receive the file.
                intent.type = "*/*"
                // Gives the receiving app read access to the shared content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(
                        this,
                        packageName + ".android.fileprovider",
                        it
                    )
                } else {
                    Uri.fromFile(it)
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent

            }, {
                startActivity(intent)
            })
        }
    }

    private fun setAdapter() {
        recyclerViewSavedApks?.layoutManager = LinearLayoutManager(this)
        val adapter = SavedApksAdapter(this, savedFiles)
        recyclerViewSavedApks?.adapter = adapter
        adapter.setItemClickListener(object : SavedApksAdapter.ItemClick {
            // Long press does nothing.
            override fun onRowLongClick(position: Int) {

            }

            override fun onRowClick(position: Int) {
                shareApp(savedFiles[position].file)
            }
        })
    }

    private fun initHeader() {
        textViewLeft1?.show()
        textViewLeft1?.setText(R.string.saved_apks)
        imageViewLeft?.show()
        imageViewLeft?.setImageResource(R.drawable.back_icon_selector)
        imageViewLeft?.setOnClickListener {
            // Activity's back handling calls finish, so the override below plays the exit
            // transition.
            onBackPressed()
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the no_anim and pullright_anim pair replaces the default
        // closing transition.
        overridePendingTransition(R.anim.no_anim, R.anim.pullright_anim)
    }
}
