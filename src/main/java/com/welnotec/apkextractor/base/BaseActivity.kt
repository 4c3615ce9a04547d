/*
 * Provides an empty open AppCompatActivity subclass for other activities to extend.
 */
package com.welnotec.apkextractor.base

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity() : AppCompatActivity() {
}
