/*
 * Returns the pinned waypoints from the activity's waypoint store unchanged, as a suspend function
 * taking a scope.
 */
package com.miberen.mapapp

import geo.Waypoint
import kotlinx.coroutines.CoroutineScope

internal class LoadLayerListCoroutine(
    private val activity: TileMapActivity
) : suspend (CoroutineScope) -> List<Waypoint> {

    override suspend fun invoke(scope: CoroutineScope): List<Waypoint> {
        return activity.waypointStore.getPinnedWaypoints()
    }
}
