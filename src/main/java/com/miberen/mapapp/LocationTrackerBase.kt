/*
 * Abstract map overlay drawn at z-index 201; subclasses receive location with orientation, status
 * and accuracy updates, and it keeps an application context plus active and following flags.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.overlay.MapOverlay
import geo.Orientation

/**
 * Basic structure of a location tracker.
 */
abstract class LocationTrackerBase protected constructor(ctx: Context) : MapOverlay() {

    /**
     * Keeps the application context, not an activity.
     */
    protected val context = ctx.applicationContext

    protected var active = true
    var following = true

    init {
        zIndex = 201
    }

    abstract fun onLocationUpdate(location: Location, orientation: Orientation, isFollowing: Boolean)

    abstract fun onStatusChange(status: Int)

    abstract fun onAccuracyChange(accuracy: Float)
}
