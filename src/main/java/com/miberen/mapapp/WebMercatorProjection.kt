/*
 * Converts longitude and latitude to pixel positions on a square world map, tileSize·2^zoom pixels
 * per side, and back again. Pixel positions become tile indices by dividing by the tile size.
 */
package com.miberen.mapapp

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sin

/**
 * Spherical Mercator (EPSG:3857) between WGS84 coordinates and the pixels/tiles of a zoom level
 * (tile 0/0 at the north-west corner).
 */
class WebMercatorProjection {

    /**
     * Example: zoom 2 with tileSize 256 gives 256·4 = 1024 pixels per side.
     */
    private fun mapSize(zoom: Int, tileSize: Int): Double = tileSize.toDouble() * (1L shl zoom)

    fun lonToPixelX(lon: Double, zoom: Int, tileSize: Int): Double {
        return (lon + 180.0) / 360.0 * mapSize(zoom, tileSize)
    }

    fun latToPixelY(lat: Double, zoom: Int, tileSize: Int): Double {
        // Clamping keeps the logarithm finite. At ±85.05112878, y comes to about 0 or 1, the map's
        // top or bottom edge.
        val l = lat.coerceIn(-85.05112878, 85.05112878)
        val s = sin(l * PI / 180.0)
        val y = 0.5 - ln((1.0 + s) / (1.0 - s)) / (4.0 * PI)
        return y * mapSize(zoom, tileSize)
    }

    fun pixelXToLon(px: Double, zoom: Int, tileSize: Int): Double {
        return px / mapSize(zoom, tileSize) * 360.0 - 180.0
    }

    fun pixelYToLat(py: Double, zoom: Int, tileSize: Int): Double {
        // This reverses latToPixelY. For example, py at half the map size gives y = 0, then
        // atan(1) = π/4, which yields latitude 0.
        val y = 0.5 - py / mapSize(zoom, tileSize)
        return 90.0 - 360.0 * atan(exp(-y * 2.0 * PI)) / PI
    }

    fun pixelXToTileX(px: Double, zoom: Int, tileSize: Int): Long {
        return floor(px / tileSize).toLong()
    }

    fun pixelYToTileY(py: Double, zoom: Int, tileSize: Int): Long {
        return floor(py / tileSize).toLong()
    }
}
