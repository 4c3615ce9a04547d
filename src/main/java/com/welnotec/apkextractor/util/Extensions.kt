package com.welnotec.apkextractor.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun Context.color(colorId: Int): Int = ContextCompat.getColor(this, colorId)

/**
 * Runs block on the main thread after delayMillis.
 */
fun addDelay(delayMillis: Long, block: () -> Unit) {
    mainHandler.postDelayed(block, delayMillis)
}

/**
 * Runs work off the main thread, then hands its result to done on the main thread.
 */
fun <T> doTask(work: () -> T, done: (T) -> Unit) {
    Thread {
        val result = work()
        mainHandler.post { done(result) }
    }.start()
}

/**
 * Asks for permissions that are not granted yet; callback gets true only when all of them are.
 * Already granted permissions answer without a prompt.
 */
fun ComponentActivity.handlePermission(permissions: Array<String>, callback: ((Boolean) -> Unit)? = null) {
    activityResultRegistry.register("permissions:${permissions.joinToString()}", ActivityResultContracts.RequestMultiplePermissions()) { results ->
        callback?.invoke(permissions.all { results[it] == true })
    }.launch(permissions)
}
