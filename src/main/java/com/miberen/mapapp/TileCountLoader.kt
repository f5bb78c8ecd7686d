package com.miberen.mapapp

import geo.BoundingBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.countTiles

private suspend fun CacheMapSpecifyZoomActivity.loadTileCount(
    bbox: BoundingBox,
    zoomMin: Int,
    zoomMax: Int,
): Int = withContext(Dispatchers.Default) {
    tilesRepo.countTiles(bbox, zoomMin, zoomMax)
}
