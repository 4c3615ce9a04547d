/*
 * Main screen that lists the device's installed applications and copies their APK files into a
 * chosen directory, optionally sharing them afterwards, while showing ads unless a one-time no-ads
 * purchase is owned. onCreate connects the billing client, makes sure the output directory exists,
 * builds the sliding menu and header, then scans the installed packages into the Apps holder; only
 * once that scan finishes does setAdapter put the list on screen and wire row clicks and search.
 * Selection mode is held in isSelectMode: a long press or the popup's first entry turns it on, and
 * back turns it off. Extraction names each copy from the file-name preferences, copies the APK off
 * the UI path and can then hand the copies to a share intent. The NO_AD_PURCHASED preference is
 * read by onCreate, the popup menu and the sliding menu, and is written by the billing callbacks,
 * with recreate() applying a new purchase.
 */
package com.welnotec.apkextractor.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.github.lzyzsd.circleprogress.CircleProgress
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.l4digital.fastscroll.FastScrollRecyclerView
import com.skydoves.powermenu.CustomPowerMenu
import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.OnMenuItemClickListener
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.adapter.AppsAdapter
import com.welnotec.apkextractor.adapter.CustomPopupAdapter
import com.welnotec.apkextractor.alerts.RateDialog
import com.welnotec.apkextractor.alerts.Toasts
import com.welnotec.apkextractor.base.BaseActivity
import com.welnotec.apkextractor.customviews.CustomTextView
import com.welnotec.apkextractor.customviews.CustomToolbar
import com.welnotec.apkextractor.data.Apps
import com.welnotec.apkextractor.model.App
import com.welnotec.apkextractor.model.CustomPopupItem
import com.welnotec.apkextractor.preferences.AppSharedPreferences
import com.welnotec.apkextractor.preferences.Keys
import com.welnotec.apkextractor.slidingmenu.SlidingMenu
import com.welnotec.apkextractor.util.Utils
import com.welnotec.apkextractor.util.addDelay
import com.welnotec.apkextractor.util.color
import com.welnotec.apkextractor.util.doTask
import com.welnotec.apkextractor.util.handlePermission
import com.welnotec.apkextractor.util.hide
import com.welnotec.apkextractor.util.show
import com.welnotec.apkextractor.util.showInterstitialAd
import com.welnotec.apkextractor.util.startLoadAd
import com.welnotec.apkextractor.util.startLoadInterstitialAd
import java.io.File
import java.io.IOException
import org.apache.commons.io.FileUtils

/**
 * Activity that also receives Play Billing purchase results, because it registers itself as the
 * billing client's listener in startBillingClient.
 */
class HomeScreen : BaseActivity(), PurchasesUpdatedListener {

    /**
     * True while rows are being multi-selected; it is flipped together with toggleHeader and
     * appsAdapter.toggleSelectMode so the header and the list stay in step.
     */
    var isSelectMode: Boolean = false
    /**
     * False while user apps are listed and true while system apps are; popup entry 1 flips it
     * after choosing which list to load.
     */
    private var isSystemAppsActive: Boolean = false

    lateinit var context: Context
    /**
     * Stays null until an interstitial has loaded, and is set back to null by the load-failure
     * callback; showInterstitialAd receives whatever is current.
     */
    var interstitialAd: InterstitialAd? = null
    /**
     * Assigned first thing in onCreate, so every later billing call can rely on it being
     * initialised.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Null until the package scan finishes and setAdapter runs, which is why every use goes
     * through a safe call.
     */
    var appsAdapter: AppsAdapter? = null;
    /**
     * Holds the scanned apps; created in onCreate before loadApps fills it.
     */
    private var apps: Apps? = null
    private var slidingMenu: SlidingMenu? = null;
    /**
     * Overflow popup built in initPopupMenu; the order of its items is what the position numbers
     * in its click handler refer to.
     */
    private var customPowerMenu: CustomPowerMenu<CustomPopupItem, CustomPopupAdapter>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.home_screen)

        context = this@HomeScreen

        // Billing is started before anything else so that the purchase check can run while the
        // screen is still being built.
        startBillingClient()
        apps = Apps(context)
        setPath()
        initSlidingMenu()
        initAppsRecyclerView()
        initHeader()
        // Runs last because it hides the content until the scan ends and then calls setAdapter,
        // which needs the header and toolbar views already wired.
        loadApps()

        // Neither the banner nor the interstitial is requested once a no-ads purchase has been
        // stored.
        if (!AppSharedPreferences.getSharedBooleanDefaultFalse(context, Keys.NO_AD_PURCHASED)) {
            loadAd()
        }
        RateDialog.checkRateDialog(context)

        checkPermission()
    }

    /**
     * Asks for write access on start; extraction paths ask again through handlePermission before
     * copying.
     */
    private fun checkPermission() {
        handlePermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    /**
     * Waits one second, then loads the banner into the ad container; both the success and the
     * failure branch go on to load an interstitial, so the full-screen ad does not depend on the
     * banner.
     */
    private fun loadAd() {
        addDelay(1000, {
            startLoadAd(this@HomeScreen, findViewById(R.id.frameLayoutAdContainer), {
                // Keep the content above the banner ad
                val frameLayoutParams = findViewById<CoordinatorLayout?>(R.id.coordinatorLayoutContentContainer)
                        ?.layoutParams as RelativeLayout.LayoutParams

                // The content container is laid out above the banner view, using the id of the
                // view passed to the success callback.
                frameLayoutParams.addRule(RelativeLayout.ABOVE, it.id)
                findViewById<CoordinatorLayout?>(R.id.coordinatorLayoutContentContainer)?.layoutParams = frameLayoutParams
                // The first callback keeps the loaded interstitial and the last clears it, so a
                // failed load leaves nothing stale to show.
                startLoadInterstitialAd(this@HomeScreen, { interstitialAd = it }, {}, { interstitialAd = null })
            }, {
                // Failure branch: the banner is absent, so the layout is left unchanged and only
                // the interstitial is requested.
                startLoadInterstitialAd(this@HomeScreen, { interstitialAd = it }, {}, { interstitialAd = null })
            })
        })
    }

    /**
     * Resolves the extraction directory once and saves it, so extractApks and the snackbar later
     * read the same string from preferences.
     */
    private fun setPath() {
        var path = AppSharedPreferences.getSharedString(context, Keys.EXTRACTED_APK_DIRECTORY_PATH)
        if (path == null) {
            // Default location under the app's own external files directory, for example <files
            // dir>/<application name>/Apks.
            path = "${getExternalFilesDir(null)?.absolutePath}/${getString(R.string.application_name)}/Apks"
            AppSharedPreferences.setSharedString(context, Keys.EXTRACTED_APK_DIRECTORY_PATH, path)
        }

        val file = File(path)
        // mkdirs also creates any missing parent folders, so the nested default path can be
        // created in one call.
        if (!file.exists()) {
            file.mkdirs()
        }
    }

    /**
     * Vertical, non-reversed list; the adapter is attached later in setAdapter.
     */
    private fun initAppsRecyclerView() {
        findViewById<FastScrollRecyclerView?>(R.id.recyclerViewApps)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    private fun initSlidingMenu() {
        // Tapping the no-ads row closes the drawer with animation before the purchase flow starts.
        val noAdsToggleListener = View.OnClickListener {
            slidingMenu?.slidingMenu?.closeMenu(true)
            startNoAdsPurchase()
        }
        slidingMenu = SlidingMenu(context, true, true, true, true, noAdsToggleListener)
        // A stored purchase hides the no-ads row before billing answers, as it leaves out the popup item.
        slidingMenu?.visibleNoAds(!AppSharedPreferences.getSharedBooleanDefaultFalse(context, Keys.NO_AD_PURCHASED))
    }

    /**
     * Builds the popup first because the toolbar's more button shows it, then wires the normal
     * toolbar and the select-mode bar.
     */
    private fun initHeader() {
        initPopupMenu()
        findViewById<CustomToolbar?>(R.id.customToolbar)?.initHeaderImages(
                R.drawable.sliding_menu_icon_selector,
                null,
                R.drawable.more_icon_selector,
                null,
                null
        )
        findViewById<CustomToolbar?>(R.id.customToolbar)?.initHeaderText(
                null,
                getString(R.string.app_name),
                null,
                null, null
        )
        // Listener slots line up with the image slots above: the first opens or closes the sliding
        // menu, and the third drops the popup down from the tapped view.
        findViewById<CustomToolbar?>(R.id.customToolbar)?.setHeaderImageListener(
                { slidingMenu?.toggle() },
                null,
                { customPowerMenu?.showAsDropDown(it, 0, 0) },
                null,
                null
        )


        findViewById<ImageView?>(R.id.imageViewBack)?.setOnClickListener { onBackPressed() }

        findViewById<ImageView?>(R.id.imageViewSaveSelectedApps)
                ?.setOnClickListener { saveSelectedApps() }

        findViewById<ImageView?>(R.id.imageViewShareSelectedApps)
                ?.setOnClickListener { shareSelectedApps() }

        // The whole row toggles the select-all radio; the new checked state is pushed to the
        // adapter, the list is redrawn and the counter updated.
        findViewById<LinearLayout?>(R.id.linearLayoutSelectAll)?.setOnClickListener {
            findViewById<RadioButton?>(R.id.radioButtonSelectAll)?.isChecked = findViewById<RadioButton?>(R.id.radioButtonSelectAll)?.isChecked?.not() ?: false
            appsAdapter?.toggleSelectAll(findViewById<RadioButton?>(R.id.radioButtonSelectAll)?.isChecked ?: false)
            appsAdapter?.notifyDataSetChanged()
            updateSelectCount()
        }
        // The radio button itself is made inert so only the row click above changes it, which
        // keeps its state and the adapter's selection from drifting apart.
        findViewById<RadioButton?>(R.id.radioButtonSelectAll)?.setOnClickListener(null)
        findViewById<RadioButton?>(R.id.radioButtonSelectAll)?.isClickable = false
    }

    /**
     * Builds the overflow popup with select all, the user/system switch and saved APKs at
     * positions 0 to 2; a remove-ads entry is added as position 3 only while no purchase is
     * stored.
     */
    private fun initPopupMenu() {
        customPowerMenu = CustomPowerMenu.Builder<CustomPopupItem, CustomPopupAdapter>(context, CustomPopupAdapter())
                .addItem(CustomPopupItem(title = getString(R.string.select_all)))
                .addItem(CustomPopupItem(title = getString(if (isSystemAppsActive) R.string.show_user_apps else R.string.show_system_apps)))
                .addItem(CustomPopupItem(title = getString(R.string.saved_apks_1)))
                .setOnMenuItemClickListener(null)
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setWidth(Utils.dpToPx(180f, context).toInt())
                .setDivider(ColorDrawable(context.color(R.color.light_grey)))
                .setDividerHeight(Utils.dpToPx(1f, context).toInt())
                .setOnMenuItemClickListener(object : OnMenuItemClickListener<CustomPopupItem?> {
                    // The menu is dismissed after any entry, including positions with no matching
                    // branch.
                    override fun onItemClick(position: Int, item: CustomPopupItem?) {
                        when (position) {
                            // Enters selection mode with every row already selected, so the
                            // counter and the action buttons show at once.
                            0 -> {
                                isSelectMode = true
                                toggleHeader()
                                appsAdapter?.toggleSelectAll(true)
                                appsAdapter?.toggleSelectMode(isSelectMode)
                                findViewById<RadioButton?>(R.id.radioButtonSelectAll)?.isChecked = true
                                updateSelectCount()
                                findViewById<LinearLayout?>(R.id.linearLayoutActionButtonsSelectedApps)?.show()
                            }
                            // Switches between the two lists: while user apps are shown it loads
                            // systemApps, otherwise installedApps, then flips the flag and
                            // relabels the entry to offer the opposite view.
                            1 -> {
                                customPowerMenu?.adapter?.notifyDataSetChanged()
                                // A missing Apps holder or list falls back to an empty list rather
                                // than skipping the refresh.
                                appsAdapter?.refresh(if (isSystemAppsActive) apps?.installedApps ?: arrayListOf() else apps?.systemApps ?: arrayListOf())
                                isSystemAppsActive = isSystemAppsActive.not()
                                item?.title = if (isSystemAppsActive) getString(R.string.show_user_apps) else getString(R.string.show_system_apps)
                            }
                            // The interstitial is offered before opening the saved APKs screen,
                            // which slides in from the right.
                            2 -> {
                                showInterstitialAd(this@HomeScreen, interstitialAd)
                                startActivity(Intent(this@HomeScreen, SavedApksScreen::class.java))
                                overridePendingTransition(R.anim.righttoleft_anim, R.anim.no_anim)
                            }
                            // Only reachable when the remove-ads item was appended after build().
                            3 -> {
                                startNoAdsPurchase()
                            }

                        }
                        customPowerMenu?.dismiss()
                    }
                }).build()

        // Uses the same stored flag as the sliding menu, so both hide the remove-ads choice
        // together.
        if (!AppSharedPreferences.getSharedBooleanDefaultFalse(this, Keys.NO_AD_PURCHASED)) {
            customPowerMenu?.addItem(CustomPopupItem(title = getString(R.string.remove_ads_caps)))
        }
    }

    /**
     * Shows "selected / visible" and the action buttons while at least one app is selected; for
     * example 3 of 10 gives "3 / 10". With none selected it shows the prompt text and hides the
     * buttons.
     */
    fun updateSelectCount() {
        var selectCount = appsAdapter?.selectedAppsCount
        var selectCountText = "${selectCount} / ${appsAdapter?.itemCount}"

        // The elvis binds tighter than the comparison, so a missing adapter is treated as a count
        // of 0.
        if (selectCount ?: 0 > 0) {
            findViewById<CustomTextView?>(R.id.textViewSelectCount)?.text = selectCountText
            findViewById<LinearLayout?>(R.id.linearLayoutActionButtonsSelectedApps)?.show()
        } else {
            findViewById<CustomTextView?>(R.id.textViewSelectCount)?.text = getString(R.string.select_apps)
            findViewById<LinearLayout?>(R.id.linearLayoutActionButtonsSelectedApps)?.hide()
        }
        // Keeps the select-all radio in line with manual row selections: it is checked only when
        // every counted row is selected.
        findViewById<RadioButton?>(R.id.radioButtonSelectAll)?.isChecked = selectCount == appsAdapter?.itemCount
    }

    /**
     * Swaps the normal toolbar for the selection bar and back, driven only by isSelectMode.
     */
    private fun toggleHeader() {
        if (isSelectMode) {
            findViewById<CustomToolbar?>(R.id.customToolbar)?.hide()
            findViewById<RelativeLayout?>(R.id.relativeLayoutSelectMode)?.show()
        } else {
            findViewById<CustomToolbar?>(R.id.customToolbar)?.show()
            findViewById<RelativeLayout?>(R.id.relativeLayoutSelectMode)?.hide()
        }
    }

    /**
     * Hides the soft keyboard opened from the search field and moves focus to the list so the
     * search field is not left focused.
     */
    private fun clearFocus() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(findViewById<SearchView?>(R.id.searchView)?.windowToken, 0);
        findViewById<FastScrollRecyclerView?>(R.id.recyclerViewApps)?.requestFocus()
    }

    /**
     * Hides the more button and the content, shows the loading panel, then scans packages;
     * setAdapter reverses the visibility once the scan completes.
     */
    private fun loadApps() {
        findViewById<CustomToolbar?>(R.id.customToolbar)?.imageViewRight?.hide()
        findViewById<LinearLayout?>(R.id.linearLayoutLoading)?.show()
        findViewById<CoordinatorLayout?>(R.id.coordinatorLayoutContentContainer)?.hide()
        // The first block touches views only through runOnUiThread and returns true; the second
        // block runs setAdapter after it.
        doTask({
            val apps = packageManager.getInstalledApplications(0)
            val total = apps.size
            // Clearing first means a repeated scan rebuilds the list instead of appending
            // duplicates.
            this@HomeScreen.apps?.allApps?.clear()
            // An app counts as a system app if either the system flag or the updated-system flag
            // is set in its ApplicationInfo flags.
            apps.forEachIndexed { index, application ->
                val app = App(
                        name = application.loadLabel(packageManager).toString(),
                        packageName = application.packageName!!,
                        sourceDirectory = application.publicSourceDir!!,
                        isSystemApp = application.flags.and(ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0
                )

                this@HomeScreen.apps?.allApps?.add(app)
                runOnUiThread {
                    // Progress is the percentage of apps scanned so far; for example, after 50 of
                    // 200 apps the circle shows 25 and the text reads "Scanning...  50/200".
                    findViewById<CircleProgress?>(R.id.circleProgress)
                            ?.progress = ((this@HomeScreen.apps?.allApps?.size?.toFloat() ?: 0.0f) / total * 100).toInt()
                    findViewById<CustomTextView?>(R.id.textViewLoadingApps)
                            ?.text = "Scanning...  ${this@HomeScreen.apps?.allApps?.size}/$total"
                }
            }
            // Sorting happens after the whole scan, before the list is handed to the adapter.
            this@HomeScreen.apps?.sortApps(context)
            true
        }, {
            setAdapter()
        })

    }

    /**
     * Copies each app's installed APK into the extraction directory, collects the copies that
     * succeeded and, once the task returns them, shows the path and optionally shares them.
     */
    private fun extractApks(apps: ArrayList<App>, shareAfterExtracting: Boolean) {
        doTask({
            val files = arrayListOf<File>()
            apps.forEach {
                val file = File(it.sourceDirectory)
                // The file-name preferences are read again for each app; by default only the app
                // name is used.
                val withAppName = AppSharedPreferences.getSharedBooleanDefaultTrue(context, Keys.FILE_FORMAT_APP_NAME)
                val withPackageName = AppSharedPreferences.getSharedBooleanDefaultFalse(context, Keys.FILE_FORMAT_PACKAGE_NAME)
                val withVersionCode = AppSharedPreferences.getSharedBooleanDefaultFalse(context, Keys.FILE_FORMAT_VERSION_CODE)
                val withVersionNumber = AppSharedPreferences.getSharedBooleanDefaultFalse(context, Keys.FILE_FORMAT_VERSION_NUMBER)
                // Enabled parts are joined with underscores in the order name, package, version
                // code, version name; for example name "Maps" plus package "com.example.maps" plus
                // version code 42 gives "Maps_com.example.maps_42.apk".
                var fileName = ""
                if (withAppName) {
                    fileName += it.name
                }

                if (withPackageName) {
                    if (fileName.isEmpty()) {
                        fileName += it.packageName
                    } else {
                        fileName += "_${it.packageName}"
                    }
                }
                // If the package info cannot be read, the exception is logged and that part is
                // left out of the name while the copy still goes ahead.
                try {
                    if (withVersionCode) {
                        fileName = if (fileName.isEmpty())
                            fileName + PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(it.packageName, 0))
                        else {
                            "${fileName}_${PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(it.packageName, 0))}"
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                try {
                    if (withVersionNumber) {
                        fileName = if (fileName.isEmpty()) fileName + packageManager.getPackageInfo(it.packageName, 0).versionName
                        else "${fileName}_${packageManager.getPackageInfo(it.packageName, 0).versionName}"
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                // Two apps that end up with the same name target the same file, and the later copy
                // replaces the earlier one.
                val destination = File("${AppSharedPreferences.getSharedString(context, Keys.EXTRACTED_APK_DIRECTORY_PATH)}/${fileName}.apk")
                // Only files that copied without an IOException go into the returned list, so
                // sharing leaves out failed copies.
                try {
                    FileUtils.copyFile(file, destination);
                    files.add(destination)
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
            }
            files
        }, {
            // The snackbar appears after the task whatever the number of successful copies.
            Toasts.showSnackbar(context, "${getString(R.string.apks_extracted_to_path)}${AppSharedPreferences.getSharedString(context, Keys.EXTRACTED_APK_DIRECTORY_PATH)}", Toast.LENGTH_SHORT)
            if (shareAfterExtracting) {
                shareApps(it)
            }
        })
    }

    /**
     * Sends every extracted file in one multi-file share intent, then offers the interstitial; a
     * null list does nothing.
     */
    private fun shareApps(files: ArrayList<File>?) {
        files?.let {
            doTask({
                val shareIntent = Intent()
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE)
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.apks))
                // A wildcard MIME type lets any app that accepts files receive the bundle.
                shareIntent.type = "*/*"
                // Lets the receiving app read the content URIs created below.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val uris = arrayListOf<Uri?>()
                files.forEach { file ->
                    uris.add(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(context, "${packageName}.android.fileprovider", file)
                    } else {
                        // Older versions take a plain file URI.
                        Uri.fromFile(file)
                    })
                }
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                startActivity(shareIntent)
                true
            }, {
                showInterstitialAd(this, interstitialAd)
            })
        }
    }

    /**
     * Extracts one app and shares it once storage permission is granted; otherwise shows the
     * permission snackbar.
     */
    fun extractAndShareApp(app: App) {
        handlePermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
            if (it) {
                startExtractApp(app, true)
            } else {
                Toasts.showSnackbar(context, getString(R.string.storage_permission_text), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Wraps the single app in a list so the single-app and multi-select paths share extractApks.
     */
    fun startExtractApp(app: App, shareAfterExtracting: Boolean) {
        val apks = arrayListOf<App>()
        apks.add(app)
        extractApks(apps = apks, shareAfterExtracting = shareAfterExtracting)
    }

    /**
     * Called when the scan finishes: shows the content, builds the adapter with installedApps and
     * connects row taps, long presses and search filtering.
     */
    private fun setAdapter() {
        findViewById<CustomToolbar?>(R.id.customToolbar)?.imageViewRight?.show()
        findViewById<LinearLayout?>(R.id.linearLayoutLoading)?.hide()
        findViewById<CoordinatorLayout?>(R.id.coordinatorLayoutContentContainer)?.show()
        appsAdapter = AppsAdapter(context, apps?.installedApps ?: arrayListOf())
        appsAdapter?.setItemClickListener(object : AppsAdapter.ItemClick {
            override fun onRowClick(position: Int) {
                this@HomeScreen.handlePermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
                    if (it) {
                        // The tapped row is looked up in the adapter's tempData by position,
                        // rather than in the list given to the constructor.
                        appsAdapter?.tempData?.get(position)?.let { app ->
                            startExtractApp(app, false)
                        }
                    } else {
                        Toasts.showSnackbar(context, getString(R.string.storage_permission_text), Toast.LENGTH_LONG)
                    }
                })
            }

            // A long press only enables selection mode and the selection header; it does not
            // select the pressed row here.
            override fun onRowLongClick(position: Int) {
                isSelectMode = true
                toggleHeader()
                appsAdapter?.toggleSelectMode(isSelectMode)
            }
        })
        findViewById<FastScrollRecyclerView?>(R.id.recyclerViewApps)?.adapter = appsAdapter
        // Dismisses any keyboard and focus left on the search field once the list appears.
        clearFocus()
        // Typing filters the adapter, and in selection mode the counter is refreshed so its totals
        // follow the filtered rows.
        findViewById<SearchView?>(R.id.searchView)?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (isSelectMode) updateSelectCount()
                return false
            }

            // Returning true marks the change as handled by this listener.
            override fun onQueryTextChange(newText: String?): Boolean {
                appsAdapter?.getFilter()?.filter(newText)
                if (isSelectMode) updateSelectCount()
                return true
            }
        })
    }

    /**
     * Back first closes an open drawer, then leaves selection mode clearing every selection, and
     * only otherwise closes the screen.
     */
    override fun onBackPressed() {
        if (slidingMenu?.slidingMenu?.isMenuOpened == true) {
            slidingMenu?.slidingMenu?.closeMenu(true)
        } else if (isSelectMode) {
            isSelectMode = false
            toggleHeader()
            appsAdapter?.toggleSelectAll(false)
            appsAdapter?.toggleSelectMode(isSelectMode)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Share and save differ only in shareAfterExtracting; both act on the adapter's selectedApps,
     * or on an empty list without an adapter.
     */
    private fun shareSelectedApps() {
        handlePermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
            if (it) {
                extractApks(appsAdapter?.selectedApps ?: arrayListOf(), shareAfterExtracting = true)
            } else {
                Toasts.showSnackbar(context, getString(R.string.storage_permission_text), Toast.LENGTH_LONG)
            }
        })
    }

    private fun saveSelectedApps() {
        handlePermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
            if (it) {
                extractApks(appsAdapter?.selectedApps ?: arrayListOf(), shareAfterExtracting = false)
            } else {
                Toasts.showSnackbar(context, getString(R.string.storage_permission_text), Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Builds the client with this activity as purchase listener and, once connected, checks for an
     * owned purchase; disconnects are ignored, and startNoAdsPurchase then does nothing while
     * isReady is false.
     */
    private fun startBillingClient() {
        // Play Billing requires pending purchases to be enabled before the client can be built.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    checkExistingPurchase()
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Any owned in-app purchase sets the no-ads flag and hides the menu row; an empty result
     * clears the flag and shows it again; a failed query leaves the stored value untouched.
     */
    private fun checkExistingPurchase() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
            when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // The product id is not compared here, so any in-app purchase counts.
                    if (purchases.isNotEmpty()) {
                        AppSharedPreferences.setSharedBoolean(context, Keys.NO_AD_PURCHASED, true)
                        slidingMenu?.visibleNoAds(false)
                    } else {
                        AppSharedPreferences.setSharedBoolean(this, Keys.NO_AD_PURCHASED, false)
                        slidingMenu?.visibleNoAds(true)
                    }
                }
            }
        }
    }

    /**
     * Looks up the product details for the no-ads id and launches the purchase flow for the
     * matching entry; nothing happens when the client is not ready or the query fails.
     */
    private fun startNoAdsPurchase() {
        billingClient.let { billingClient ->
            if (billingClient.isReady) {
                billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().apply {
                    setSkusList(arrayListOf(Keys.NO_ADS_SKU_ID))
                            .setType(BillingClient.SkuType.INAPP)
                }.build()) { result, skuDetailsList ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        // The flow is launched only for the entry whose id equals the requested
                        // one.
                        for (skuDetails in skuDetailsList) {
                            if (skuDetails.sku == Keys.NO_ADS_SKU_ID) {
                                billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build()
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the billing client after a purchase flow; results other than OK are ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only the first purchase in the list is inspected.
                purchases?.firstOrNull()?.let {
                    // The product id is compared case-insensitively, and only a completed purchase
                    // counts, so a pending one changes nothing.
                    if (it.skus.any { it.equals(Keys.NO_ADS_SKU_ID, true) } && it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Play Billing requires purchases to be acknowledged; the acknowledgement
                        // result is not checked before the flag is stored.
                        if (!it.isAcknowledged) {
                            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().apply {
                                setPurchaseToken(it.purchaseToken)
                            }.build()) {}
                        }
                        // The flag is saved before recreate so the rebuilt screen skips the ads
                        // and leaves out the remove-ads entries.
                        AppSharedPreferences.setSharedBoolean(this, Keys.NO_AD_PURCHASED, true)
                        // Restarting the activity reruns onCreate, which applies the stored
                        // purchase to the menus and ads.
                        recreate()
                    }
                }
            }
        }
    }
}
