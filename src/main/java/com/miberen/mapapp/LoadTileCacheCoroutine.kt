/*
 * Reads the maximum tile cache size from the activity's tracking controller, as a suspend function
 * taking a scope.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope

internal class LoadTileCacheCoroutine(
    private val activity: TileMapActivity
) : suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        return activity.trackingController.getMaxCacheSize()
    }
}
