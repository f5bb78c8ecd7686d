package coverage

import app.projection.DefaultProjection
import app.projection.Projection
import geo.BoundingBox
import geo.GeoPoint2
import geo.PointL
import kotlin.math.abs
import kotlin.math.max

/**
 * Plans the map tiles along a line (track or route): per zoom level, the tiles that the line passes
 * through, widened by `pageSize - 1` tiles on each side (pageSize 1: only the tiles crossed).
 */
class TilePlanner(
    points: List<GeoPoint2>?,
    val tileSize: Int = 256,
    val projection: Projection = DefaultProjection()
) {

    /** A tile of the plan. */
    class Tile(val x: Long, val y: Long, val zoom: Int)

    private val points: List<GeoPoint2> = points ?: emptyList()

    /** Bounds of the line. */
    val bounds: BoundingBox = if (this.points.isEmpty()) BoundingBox() else BoundingBox.fromPointList(this.points)

    /** First point of the line, null if it has none. */
    val startPoint: GeoPoint2?
        get() = points.firstOrNull()

    /** The tiles of the given zoom level, in the order the line passes them. */
    fun getPage(zoom: Int, pageSize: Int): List<Tile> {
        val keys = LinkedHashSet<Pair<Long, Long>>()
        val maxTile = (1L shl zoom) - 1
        val radius = max(0, pageSize - 1).toLong()
        val t0 = PointL()
        val t1 = PointL()
        for (i in points.indices) {
            val p0 = points[i]
            val p1 = if (i + 1 < points.size) points[i + 1] else p0
            projection.lonLatToTile(p0.longitude, p0.latitude, zoom, tileSize, t0)
            projection.lonLatToTile(p1.longitude, p1.latitude, zoom, tileSize, t1)
            // sample the segment finer than one tile so that no crossed tile is missed
            val steps = 2 * max(abs(t1.x - t0.x), abs(t1.y - t0.y)).toInt() + 1
            for (s in 0..steps) {
                val f = s.toDouble() / steps
                val lon = p0.longitude + (p1.longitude - p0.longitude) * f
                val lat = p0.latitude + (p1.latitude - p0.latitude) * f
                projection.lonLatToTile(lon, lat, zoom, tileSize, t1)
                for (dx in -radius..radius) {
                    for (dy in -radius..radius) {
                        val x = t1.x + dx
                        val y = t1.y + dy
                        if (x in 0..maxTile && y in 0..maxTile) keys.add(Pair(x, y))
                    }
                }
            }
            if (i + 1 >= points.size) break
        }
        return keys.map { Tile(it.first, it.second, zoom) }
    }

    /** Number of tiles of the zoom levels from [zoomMin] to [zoomMax]. */
    fun countTiles(zoomMin: Int, zoomMax: Int, pageSize: Int): Long {
        var total = 0L
        for (z in zoomMin..zoomMax) total += getPage(z, pageSize).size
        return total
    }

    fun getTileCount(zoomMin: Int, zoomMax: Int, pageSize: Int): Int = countTiles(zoomMin, zoomMax, pageSize).toInt()
}
