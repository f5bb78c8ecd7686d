/*
 * A suspend function object that reads a route's points from the route database and derives their
 * bounding box, returning both as a pair.
 */
package com.miberen.mapapp

import android.content.Context
import app.bulkdownload.RouteDatabase
import geo.GeoPoint
import geo.BoundingBox
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the points of a route and their bounding box.
 */
class LoadTracksCoroutine(private val loadRoutes: Boolean, private val context: Context, private val routeId: Long) :
    suspend (CoroutineScope) -> Pair<ArrayList<GeoPoint>?, BoundingBox?> {

    override suspend fun invoke(scope: CoroutineScope): Pair<ArrayList<GeoPoint>?, BoundingBox?> {
        var geoPoints: ArrayList<GeoPoint>? = null
        var bbox: BoundingBox? = null
        // When route loading is off, or the database returns null points, both parts of the pair
        // stay null.
        if (loadRoutes) {
            geoPoints = RouteDatabase.getInstance(context).getRoutePoints(routeId)
            if (geoPoints != null) {
                bbox = BoundingBox.fromPointList(geoPoints)
            }
        }

        return Pair(geoPoints, bbox)
    }
}
