/*
 * An application base class that installs SplitCompat right after the base context is attached, so
 * code and resources from dynamically delivered feature modules can be used in this process.
 */
package com.miberen.mapapp

import android.content.Context
import com.google.android.play.core.splitcompat.SplitCompat

/**
 * An application for Play Store dynamic feature handling.
 */
open class SplitCompatMapApplication : MapAppBase() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        SplitCompat.install(this)
    }
}
