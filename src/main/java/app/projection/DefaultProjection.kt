/*
 * Converts WGS84 longitude and latitude to spherical mercator meters, then meters to a tile column
 * and row. lonLatToTile chains the two steps through a fresh CoordPair, so the caller's PointL is
 * written only by metersToTile. Results go into caller-supplied objects, which are changed and
 * returned.
 */
package app.projection

import geo.CoordPair
import geo.PointL
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * Spherical (web) mercator, EPSG:3857, the projection of the usual online tile layers.
 */
class DefaultProjection : Projection {

    override fun getSrid(): Int = 3857

    override fun project(lon: Double, lat: Double, reuse: CoordPair): CoordPair {
        // Clamping keeps the tangent's argument inside its open range, so latitudes at or beyond
        // the poles give a finite y instead of an infinite one.
        val clampedLat = lat.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)
        reuse.x = lon * ORIGIN_SHIFT / 180.0
        reuse.y = ln(tan((90.0 + clampedLat) * PI / 360.0)) * ORIGIN_SHIFT / PI
        return reuse
    }

    override fun metersToTile(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: PointL): PointL {
        val tiles = 1L shl zoom
        // meters per pixel at this zoom level
        val resolution = 2.0 * ORIGIN_SHIFT / (tileSize.toDouble() * tiles)
        val px = (x + ORIGIN_SHIFT) / resolution
        val py = (ORIGIN_SHIFT - y) / resolution
        // Coercion puts edge values into the outermost tile. At zoom 0 every point gives tile 0/0.
        // For x = ORIGIN_SHIFT, px/tileSize equals tiles, which is clamped to tiles - 1.
        reuse.x = floor(px / tileSize).toLong().coerceIn(0L, tiles - 1)
        reuse.y = floor(py / tileSize).toLong().coerceIn(0L, tiles - 1)
        return reuse
    }

    override fun lonLatToTile(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: PointL): PointL {
        val meters = project(lon, lat, CoordPair(0.0, 0.0))
        return metersToTile(meters.x, meters.y, zoom, tileSize, reuse)
    }

    companion object {
        /** Half the circumference of the earth (radius 6378137 m) in meters. */
        private const val ORIGIN_SHIFT = PI * 6378137.0
        private const val MAX_LATITUDE = 85.05112878
    }
}
