/*
 * Shows a test screen that hosts the go-pro banner in a frame, opens the purchase dialog when that
 * frame is tapped, and has a button that forces night mode to the opposite of the system's
 * dark-mode setting.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.util.ThemeHelper
import ads.AdLayouts

/**
 * Helper activity for testing purposes.
 */
class TestGoProAdBannerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_ad_banner)

        val adFrame = findViewById<FrameLayout>(R.id.ad_place)
        // With attachToRoot true, inflate returns the parent, so the click listener sits on
        // adFrame itself rather than on the banner view.
        layoutInflater.inflate(AdLayouts.go_pro_banner, adFrame, true).setOnClickListener { v ->
            AppUtils.showPurchaseDialog(this)
        }

        findViewById<Button>(R.id.nightModeButton).setOnClickListener {
            // A system in dark mode gets MODE_NIGHT_NO; any other state gets MODE_NIGHT_YES.
            val defaultNightMode = if (ThemeHelper.isSystemDarkMode(this)) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
            AppCompatDelegate.setDefaultNightMode(defaultNightMode)
        }
    }
}
