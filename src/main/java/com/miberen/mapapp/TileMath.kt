/*
 * Converts between longitude/latitude and tile column/row through a WebMercatorProjection, and
 * moves around the tile pyramid, where each tile at zoom z has four children at z+1 and one parent
 * at z-1. The split, parent and child-index calls can write into objects supplied by the caller
 * instead of allocating new ones.
 */
package com.miberen.mapapp

class TileMath {

    private val mercator = WebMercatorProjection()

    /** Longitude of the west edge of the tile column. */
    fun tileXToLon(tileX: Long, zoom: Int, tileSize: Int): Double =
        mercator.pixelXToLon(tileX.toDouble() * tileSize, zoom, tileSize)

    /** Latitude of the north edge of the tile row. */
    fun tileYToLat(tileY: Long, zoom: Int, tileSize: Int): Double =
        mercator.pixelYToLat(tileY.toDouble() * tileSize, zoom, tileSize)

    /** The tile column holding the longitude. */
    fun lonToTileX(lon: Double, zoom: Int, tileSize: Int): Long =
        mercator.pixelXToTileX(mercator.lonToPixelX(lon, zoom, tileSize), zoom, tileSize)

    /** The tile row holding the latitude. */
    fun latToTileY(lat: Double, zoom: Int, tileSize: Int): Long =
        mercator.pixelYToTileY(mercator.latToPixelY(lat, zoom, tileSize), zoom, tileSize)

    /**
     * Child order: tile (3,5) at zoom 2 gives (6,10), (7,10), (6,11) and (7,11) at zoom 3. A null
     * reuse allocates four new indices, and an array shorter than four is rejected.
     */
    fun splitTile(tx: Long, ty: Long, zoom: Int, reuse: Array<TileIndex>?): Array<TileIndex> {
        if (reuse != null && reuse.size < 4) throw IllegalArgumentException("a tile has 4 children!")
        val tiles = reuse ?: arrayOf(TileIndex(), TileIndex(), TileIndex(), TileIndex())
        tiles[3].zoom = zoom + 1
        tiles[2].zoom = tiles[3].zoom
        tiles[1].zoom = tiles[2].zoom
        tiles[0].zoom = tiles[1].zoom

        val sx = tx * 2
        val sy = ty * 2

        tiles[0].tx = sx
        tiles[0].ty = sy

        tiles[1].tx = sx + 1
        tiles[1].ty = sy

        tiles[2].tx = sx
        tiles[2].ty = sy + 1

        tiles[3].tx = sx + 1
        tiles[3].ty = sy + 1

        return tiles
    }

    /**
     * Halves the indices with integer division, e.g. (7,11) at zoom 3 gives (3,5) at zoom 2; at
     * zoom 0 reuse is left untouched and false is returned.
     */
    fun getParentTile(tx: Long, ty: Long, zoom: Int, reuse: TileIndex): Boolean {
        return if (zoom > 0) {
            reuse.tx = tx / 2
            reuse.ty = ty / 2
            reuse.zoom = zoom - 1
            true
        } else {
            false
        }
    }

    /**
     * Stores the position within the parent, 0 or 1 on each axis, matching splitTile's order:
     * (7,10) gives [1,0]. It always returns true.
     */
    fun getChildIndex(tx: Long, ty: Long, reuse: IntArray): Boolean {
        reuse[0] = (tx % 2).toInt()
        reuse[1] = (ty % 2).toInt()
        return true
    }

    class TileIndex(
        var tx: Long = 0,
        var ty: Long = 0,
        var zoom: Int = 0
    ) {
        override fun equals(other: Any?): Boolean {
            if (other !is TileIndex) return false
            return other.tx == tx && other.ty == ty && other.zoom == zoom
        }

        override fun hashCode(): Int {
            var result = tx.hashCode()
            result = 31 * result + ty.hashCode()
            result = 31 * result + zoom
            return result
        }

        override fun toString(): String {
            return "tx: $tx, ty: $ty, z: $zoom"
        }
    }

    companion object {}
}
