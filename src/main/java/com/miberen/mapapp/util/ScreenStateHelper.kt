package com.miberen.mapapp.util

import android.app.Activity
import android.content.pm.ActivityInfo

/**
 * Locks the screen orientation of an activity while it must not be re-created (busy, wizard running).
 */
class ScreenStateHelper {

    companion object {

        /** Locks ([locked] true) or releases the orientation of [activity]. */
        @JvmStatic
        fun setScreenState(activity: Activity, locked: Boolean) {
            activity.requestedOrientation = if (locked) {
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        @JvmStatic
        fun lockScreenOrientation(activity: Activity, lock: Boolean) = setScreenState(activity, lock)

        /** Keeps the orientation while [activity] is busy. */
        @JvmStatic
        fun setBusy(activity: Activity, busy: Boolean) = setScreenState(activity, busy)
    }
}
