package com.miberen.mapapp

/**
 * A tile of a layer: x/y index at a zoom level.
 */
class MapTile(val layer: TiledMapLayer, val x: Long, val y: Long, val zoomLevel: Int) {

    /** Set when the tile could not be loaded; its bitmap is then a placeholder. */
    var error = false

    fun isErrorTile(): Boolean = error

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapTile) return false
        return layer === other.layer && x == other.x && y == other.y && zoomLevel == other.zoomLevel
    }

    override fun hashCode(): Int {
        var h = System.identityHashCode(layer)
        h = 31 * h + x.hashCode()
        h = 31 * h + y.hashCode()
        h = 31 * h + zoomLevel
        return h
    }

    override fun toString(): String = "$zoomLevel/$x/$y"
}
