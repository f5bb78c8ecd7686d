/*
 * Loads the waypoints for the given layer ids from the activity's waypoint store, turning a null
 * store result into an empty list.
 */
package com.miberen.mapapp

import geo.Waypoint
import kotlinx.coroutines.CoroutineScope

internal class LoadLayerIdsCoroutine(
    private val activity: TileMapActivity,
    private val layerIds: LongArray?
) : suspend (CoroutineScope) -> List<Waypoint> {

    override suspend fun invoke(scope: CoroutineScope): List<Waypoint> {
        return activity.waypointStore.loadWaypoints(layerIds).orEmpty()
    }
}
