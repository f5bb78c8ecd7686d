/*
 * Lets a ViewFlipper be detached without crashing: any exception thrown by the platform's detach
 * handling is logged through ErrorLog and then swallowed.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ViewFlipper
import app.util.ErrorLog

/**
 * A more stable ViewFlipper: exceptions thrown while detaching are logged instead of crashing.
 */
class StableViewFlipper(context: Context, attrs: AttributeSet?) : ViewFlipper(context, attrs) {

    override fun onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow()
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
    }
}
