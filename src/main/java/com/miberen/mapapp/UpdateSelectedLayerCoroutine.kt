/*
 * Passes layerId to the waypoint store's deleteWaypoint, as a suspend function taking a scope and
 * returning nothing.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope

internal class UpdateSelectedLayerCoroutine(
    private val activity: TileMapActivity,
    private val layerId: Long
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.waypointStore.deleteWaypoint(layerId)
    }
}
