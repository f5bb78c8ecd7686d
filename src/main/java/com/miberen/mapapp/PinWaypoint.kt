/*
 * Pins the waypoint via wpMan on the IO dispatcher, then notifies NavigationState.
 */
package com.miberen.mapapp

import geo.Waypoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WaypointDetailsActivity.pinWaypoint(waypoint: Waypoint) {
    withContext(Dispatchers.IO) {
        val wm = wpMan
        wm.setPinned(waypoint)
    }

    // Runs only after the IO-dispatcher write has returned, back in the caller's coroutine
    // context.
    NavigationState.updateWaypointPin(waypoint)
}
