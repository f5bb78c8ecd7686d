/*
 * Loads a route's points into the fragment and returns their bounding box, using an empty box when
 * no points exist. Route info flags decide whether contour points replace the fragment's
 * simplified points and whether the instruction count goes into the shared riCount reference.
 */
package com.miberen.mapapp

import geo.BoundingBox
import geo.RouteInfo
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

/**
 * @param routeId The route ID.
 * @return The bounding box of the track.
 */
class LoadTrackDataLambda(
    private val fragment: RouteDetailFragment,
    private val routeId: Long,
    private val routeInfo: RouteInfo,
    private val riCount: AtomicReference<Int?>
) : suspend (CoroutineScope) -> BoundingBox {

    override suspend fun invoke(scope: CoroutineScope): BoundingBox {
        val points = fragment.routeMan.getRoutePoints(routeId)
        fragment.routePoints = points
        if (routeInfo.avoidTolls) {
            fragment.simplifiedPoints = fragment.routeMan.getContourPoints(routeId)
        }
        // If avoidHighways is false, riCount keeps whatever value it already held.
        if (routeInfo.avoidHighways) {
            // The count is converted with toInt, so the stored value is an Int.
            riCount.set(fragment.routeMan.countInstructions(routeId).toInt())
        }
        return if (points != null) {
            BoundingBox.fromPointList(points)
        } else {
            BoundingBox.empty()
        }
    }
}
