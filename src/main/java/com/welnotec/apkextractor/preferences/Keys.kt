/*
 * String constants naming values kept in shared preferences, so callers such as Apps and
 * SavedApksScreen use the same key spelling, plus a few plain constants.
 */
package com.welnotec.apkextractor.preferences

object Keys {
    const val EXTRACTED_APK_DIRECTORY_PATH = "extractedApkDirectoryPath"
    const val FILE_FORMAT_APP_NAME = "fileFormatAppName"
    const val FILE_FORMAT_PACKAGE_NAME = "fileFormatPackageName"
    const val FILE_FORMAT_VERSION_NUMBER = "fileFormatVersionNumber"
    const val FILE_FORMAT_VERSION_CODE = "fileFormatVersionCode"
    const val APP_OPEN_TIMES = "appOpenTimes"
    const val ALL_APPS = "allApps"
    /**
     * An Int count rather than a key name, unlike its string neighbours.
     */
    const val SHOW_DIALOG_ON_APP_LAUNCH_TIMES = 5
    const val SHOULD_SHOW_RATE_DIALOG = "shouldShowRateDialog"
    /**
     * Also an Int, not a key.
     */
    const val DIRECTORY_REQUEST_CODE = 101
    const val NO_AD_PURCHASED = "noAdPurchased"
    const val NO_ADS_SKU_ID = "apk.extractor.no.ads"
    const val IS_FIRST_PRIORITY_FB = "isFirstPriorityFB"
    const val SHOULD_LOAD_APPS = "shouldLoadApps"
}
