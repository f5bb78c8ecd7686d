/*
 * Sets the waypoint as autostop via wpMan, suspending on the IO dispatcher.
 */
package com.miberen.mapapp

import geo.Waypoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WaypointDetailsActivity.autostopWaypoint(waypoint: Waypoint) = withContext(Dispatchers.IO) {
    val wm = wpMan
    wm.setAutostop(waypoint)
}
