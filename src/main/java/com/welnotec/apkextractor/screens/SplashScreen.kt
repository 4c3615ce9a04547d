/*
 * Shows the splash layout, waits Constants.SPLASH_TIME through addDelay, then starts HomeScreen
 * and finishes itself.
 */
package com.welnotec.apkextractor.screens

import android.content.Intent
import android.os.Bundle
import com.welnotec.apkextractor.R
import com.welnotec.apkextractor.base.BaseActivity
import com.welnotec.apkextractor.util.Constants
import com.welnotec.apkextractor.util.addDelay

class SplashScreen : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before the delay starts, so it is visible while waiting.
        setContentView(R.layout.splash_screen)
        openHomeScreen()
    }

    private fun openHomeScreen() {
        // Opens HomeScreen after SPLASH_TIME ms. Finishing keeps the splash out of the back stack.
        addDelay(Constants.SPLASH_TIME) {
            startActivity(
                Intent(this, HomeScreen::class.java)
            )
            finish()
        }
    }
}
