/*
 * One app record: name, package, APK path, system flag, selection.
 */
package com.welnotec.apkextractor.model

class App constructor(
    var name: String?,
    val packageName: String,
    val sourceDirectory: String,
    var isSystemApp: Boolean
) {
    var isChecked = false
}
