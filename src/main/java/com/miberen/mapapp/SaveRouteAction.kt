package com.miberen.mapapp

import app.bulkdownload.RouteDatabase
import geo.BoundingBox
import geo.RouteInfo
import geo.RouteResult

/**
 * Delegate the execution of a coroutine within a Fragment from the Fragment itself
 * to an extra class.
 *
 * @property fragment: The Fragment to delegate the coroutine run from.
 */
class SaveRouteAction(private val fragment: WaypointListFragment) {

    fun run(): Boolean {
        val selectedWaypoints = fragment.selectedWaypoints()

        val routeDB = RouteDatabase.getOrCreate(fragment.requireContext())
        val route = RouteInfo("${selectedWaypoints.first().title} - ${selectedWaypoints.last().title}")
        val orderedPoints = RouteOrderer().orderPoints(selectedWaypoints.map { p -> p.point })
        if (orderedPoints != null) {
            val rr = RouteResult(route, BoundingBox.fromPointList(orderedPoints), orderedPoints)
            routeDB.insertRoute(rr)
            return true
        }
        return false
    }
}
