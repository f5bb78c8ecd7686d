package com.miberen.mapapp

import app.util.GeoUtils
import geo.GeoPoint

/**
 * Orders loose points into a route: starting at the first point, the nearest point not yet used
 * follows next (nearest neighbour).
 */
class RouteOrderer {

    /**
     * @return the points in route order, or null when there are fewer than two points.
     */
    fun orderPoints(points: List<GeoPoint>): List<GeoPoint>? {
        if (points.size < 2) return null
        val remaining = points.toMutableList()
        val ordered = ArrayList<GeoPoint>(points.size)
        var current = remaining.removeAt(0)
        ordered.add(current)
        while (remaining.isNotEmpty()) {
            var nearestIdx = 0
            var nearestDist = Double.MAX_VALUE
            for (i in remaining.indices) {
                val d = GeoUtils.distanceMeters(current.latitude, current.longitude, remaining[i].latitude, remaining[i].longitude)
                if (d < nearestDist) {
                    nearestDist = d
                    nearestIdx = i
                }
            }
            current = remaining.removeAt(nearestIdx)
            ordered.add(current)
        }
        return ordered
    }
}
