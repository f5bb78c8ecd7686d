package com.miberen.mapapp

import com.miberen.mapapp.lrt.TileSizeEstimator
import coverage.TilePlanner
import geo.GeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the points of the selected item, sets up the tile planner for them
 * and returns them as geo points; `null` if no points were found.
 */
internal suspend fun CacheMapSpecifyZoomActivity.loadItemPoints(): List<GeoPoint>? =
    withContext(Dispatchers.Default) {
        val points = TileSizeEstimator.getItemPoints(this@loadItemPoints, cacheMapType, trackOrRouteId)
        if (points != null) {
            routeOrTrack = TilePlanner(points)
        }
        points?.map { GeoPoint(it) }
    }
