package com.miberen.mapapp

import geo.Waypoint

/**
 * Delegate the execution of a coroutine within a Fragment from the Fragment itself
 * to an extra class.
 *
 * @property fragment: The Fragment to delegate the coroutine run from.
 */
class WaypointSearchAction(private val fragment: WaypointListFragment, private val selection: String, private val selectionArgs: Array<String>) {

    fun run(): List<Waypoint> {
        val wpMan = fragment.getWaypointManager()
        val result = wpMan.queryWaypointRows(selection, selectionArgs)
        val currentLocation = fragment.location
        if (currentLocation != null && result.isNotEmpty()) {
            for (wp in result) {
                if (!wp.hasLength()) {
                    wp.setProperty("length", currentLocation.distanceTo(wp.location))
                }
            }
        }
        return result
    }
}
