/*
 * Process-wide singleton holding navigation data: route and track point lists, the current route
 * and location, a selected index, start and end times, and two pairs of pinned and unpinned sets.
 * The update methods move an item into the set matching its isPinned flag and out of the other,
 * keeping each item in at most one set of a pair. No locking is applied.
 */
package com.miberen.mapapp

import geo.GeoPoint2
import geo.RouteResult
import geo.Waypoint
import app.navigation.NavRoute
import app.util.ErrorLog

object NavigationState {

    var routePoints: ArrayList<Long>? = null

    var trackPoints: ArrayList<Long>? = null

    var currentRoute: RouteResult? = null

    var currentLocation: NavRoute? = null

    var selectedIndex: Int = 0

    /**
     * startTime and endTime start at -1.
     */
    var startTime: Long = -1

    var endTime: Long = -1

    // pinned waypoints
    val pinnedWaypoints = HashSet<Waypoint>()

    val unpinnedWaypoints = HashSet<Waypoint>()

    val pinnedShapes = HashSet<TimedTrackPoint>()

    val unpinnedShapes = HashSet<TimedTrackPoint>()

    fun updateShapePin(shape: TimedTrackPoint) {
        if (shape.isPinned) {
            pinnedShapes.add(shape)
            unpinnedShapes.remove(shape)
        } else {
            unpinnedShapes.add(shape)
            pinnedShapes.remove(shape)
        }
        ErrorLog.logMessage("new pinned   shapes: ${pinnedShapes.size}")
        ErrorLog.logMessage("new unpinned shapes: ${unpinnedShapes.size}")
    }

    fun updateWaypointPin(wp: Waypoint) {
        if (wp.isPinned) {
            pinnedWaypoints.add(wp)
            unpinnedWaypoints.remove(wp)
        } else {
            unpinnedWaypoints.add(wp)
            pinnedWaypoints.remove(wp)
        }
        ErrorLog.logMessage("new pinned   waypoints: ${pinnedWaypoints.size}")
        ErrorLog.logMessage("new unpinned waypoints: ${unpinnedWaypoints.size}")
    }

    /**
     * A waypoint was edited: the pinned/unpinned sets take its stored state (they hash by name and
     * place, so the old copy is replaced).
     */
    fun onWaypointChanged(wpId: Long) {
        // Matches by id, not equality, so an edited copy with a changed name or place is still
        // found.
        val wasPinned = pinnedWaypoints.removeAll { it.id == wpId }
        val wasUnpinned = unpinnedWaypoints.removeAll { it.id == wpId }
        if (!wasPinned && !wasUnpinned) return
        // If the store has no waypoint with this id, it stays removed from both sets.
        val updated = app.bulkdownload.WaypointStore.getValue()?.getWaypoint(wpId) ?: return
        if (wasPinned) pinnedWaypoints.add(updated)
        if (wasUnpinned) unpinnedWaypoints.add(updated)
    }
}
