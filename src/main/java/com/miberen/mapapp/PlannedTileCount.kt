/*
 * Asks the planner for its tile count over the zoom range, computed on the Default dispatcher.
 */
package com.miberen.mapapp

import coverage.TilePlanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CacheMapSpecifyZoomActivity.planTileCount(
    planner: TilePlanner,
    zoomMin: Int,
    zoomMax: Int,
): Int = withContext(Dispatchers.Default) {
    planner.getTileCount(zoomMin, zoomMax, 1)
}
