/*
 * Counts the tiles covering a bounding box across the zoom range on the Default dispatcher,
 * narrowing the walker's result to Int.
 */
package com.miberen.mapapp

import geo.BoundingBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.TileWalker

internal suspend fun CacheMapSpecifyZoomActivity.loadTileCount(
    bbox: BoundingBox,
    zoomMin: Int,
    zoomMax: Int,
): Int = withContext(Dispatchers.Default) {
    TileWalker().countTiles(bbox, zoomMin, zoomMax).toInt()
}
