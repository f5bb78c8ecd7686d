/*
 * Asks wpMan to delete the waypoint, passing only its id.
 */
package com.miberen.mapapp

import geo.Waypoint

fun WaypointDetailsActivity.deleteWaypointById(waypoint: Waypoint) {
    wpMan.deleteWaypoint(waypoint.id)
}
