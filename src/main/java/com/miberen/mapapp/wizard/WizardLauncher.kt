package com.miberen.mapapp.wizard

import android.app.Activity
import android.content.Intent
import com.miberen.mapapp.MapSettings

/**
 * Starts the "new item" flow of the waypoint, track and route lists: new items are made on the
 * map (long press for a waypoint, recording for a track, planning for a route), so this brings
 * the app's map screen to the front.
 */
object WizardLauncher {

    fun start(activity: Activity) {
        val mapClass = MapSettings.getSpecifics(activity.applicationContext).getMapActivityClass()
        val intent = Intent(activity, mapClass)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
    }
}
