package com.miberen.mapapp

/**
 * Orders tiles by their distance to the center tile, so the tiles in the middle of the view are
 * loaded first.
 */
class TileDistanceComparator : Comparator<MapTile> {

    private var centerX = 0L
    private var centerY = 0L

    fun setCenterTileX(x: Long) {
        centerX = x
    }

    fun setCenterTileY(y: Long) {
        centerY = y
    }

    override fun compare(a: MapTile, b: MapTile): Int {
        val da = (a.x - centerX) * (a.x - centerX) + (a.y - centerY) * (a.y - centerY)
        val db = (b.x - centerX) * (b.x - centerX) + (b.y - centerY) * (b.y - centerY)
        return da.compareTo(db)
    }
}
