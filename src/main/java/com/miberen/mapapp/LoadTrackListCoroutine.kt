/*
 * Shows a loaded waypoint list on the waypoint overlay, adds the pinned waypoints after it, and
 * chooses where to center the map. The overlay step is skipped if the overlay manager or overlay 2
 * is null.
 */
package com.miberen.mapapp

import geo.BoundingBox
import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import app.waypoints.WaypointOverlay

internal class LoadTrackListCoroutine(
    private val activity: TileMapActivity,
    private val result: List<Waypoint>
) : suspend (CoroutineScope) -> TileMapActivity.CenterZoom? {

    override suspend fun invoke(scope: CoroutineScope): TileMapActivity.CenterZoom? {
        val pinnedWpList = activity.waypointStore.getPinnedWaypoints()
        // overlay 2 is the waypoint overlay
        (activity.overlayManager?.getOverlay(2) as WaypointOverlay?)?.let {
            it.setWaypoints(result)

            if (pinnedWpList.isNotEmpty()) {
                it.addWaypoints(pinnedWpList)
            }
        }

        // One waypoint centers on its point with its order value as the zoom, several use their
        // bounding box, and an empty list gives null.
        return if (result.size == 1) {
            val wp = result[0]
            wp.order
            TileMapActivity.CenterZoom(wp.gcPoint, wp.order)
        } else if (result.size > 1) {
            val bbox = BoundingBox.fromPointList(result)
            activity.getCenterZoom(bbox, -1)
        } else null
    }
}
