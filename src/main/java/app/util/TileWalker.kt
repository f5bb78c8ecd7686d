/*
 * Enumerates the map tiles that cover a bounding box over an inclusive range of zoom levels and
 * reports them to a TileVisitor. For each zoom, the box's north-west and south-east corners are
 * converted through the projection into an inclusive tile x and y range. traverse visits that
 * range in the TraversalOrder fixed at construction, calling onRowBounds once per level, onTile
 * for each tile and onFinished at the end. Visitors can stop a walk through isCancelled, which is
 * polled between tiles. countTiles sizes the same per-zoom rectangles without visiting them.
 */
package app.util

import app.projection.DefaultProjection
import app.projection.Projection
import geo.BoundingBox
import geo.CoordPair
import geo.GeoPoint
import geo.PointL
import kotlin.math.abs

class TileWalker(private val type: TraversalOrder = TraversalOrder.ZXY, projection: Projection? = null) {

    /**
     * Falls back to DefaultProjection when none is passed; every conversion below reads this
     * property at call time, so replacing it affects later walks.
     */
    var projection: Projection = projection ?: DefaultProjection()

    private val cache = HashMap<Any, Any>()

    fun setEnabled(enabled: Boolean) {
        // no-op
    }

    /**
     * For every level reached, onRowBounds comes before that level's onTile calls. Each traverse
     * call ends with exactly one onFinished, including after a cancellation.
     */
    interface TileVisitor {
        /**
         * Called at the start of each zoom level with the tile bounds of that level.
         */
        fun onRowBounds(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long)

        fun onTile(x: Long, y: Long, zoom: Int)
        fun onFinished()

        /** Stops the walk when true; never by default. */
        fun isCancelled(): Boolean = false
    }

    enum class TraversalOrder {
        ZXY,        // Z, then X, then Y
        ZYX,        // Z, then Y, then X
        RADIAL      // Spiral: starts at the center tile and moves outwards
    }

    /**
     * Sums width times height of the tile rectangle at each zoom; abs and +1 make the count
     * inclusive and independent of corner order. Example: corner tiles (10,20) and (12,21) give 3
     * × 2 = 6 tiles for that zoom. If zoomMin > zoomMax, the result is 0.
     */
    fun countTiles(bbox: BoundingBox, zoomMin: Int, zoomMax: Int, tileSize: Int = 256): Long {
        val nw = GeoPoint(0.0, 0.0).also { bbox.getNorthWestPoint(reuse = it) }
        val se = GeoPoint(0.0, 0.0).also { bbox.getSouthEastPoint(reuse = it) }

        // Corners are projected to meters once, outside the zoom loop, because only the
        // meters-to-tile step depends on zoom.
        val nwMeters = projection.project(nw.longitude, nw.latitude, CoordPair(0.0, 0.0))
        val seMeters = projection.project(se.longitude, se.latitude, CoordPair(0.0, 0.0))

        // Output holders passed to metersToTile on every zoom; they are read right after each
        // call.
        val tNW = PointL(0, 0)
        val tSE = PointL(0, 0)
        var total = 0L

        for (z in zoomMin..zoomMax) {
            projection.metersToTile(nwMeters.x, nwMeters.y, z, tileSize, tNW)
            projection.metersToTile(seMeters.x, seMeters.y, z, tileSize, tSE)

            val wide = abs(tSE.x - tNW.x) + 1L
            val high = abs(tSE.y - tNW.y) + 1L

            total += (wide * high)
        }
        return total
    }

    fun traverse(bbox: BoundingBox, zoomMin: Int, zoomMax: Int, callback: TileVisitor, tileSize: Int = 256) {

        // Resolve BBox corners once
        val nw = GeoPoint(0.0, 0.0).also { bbox.getNorthWestPoint(reuse = it) }
        val se = GeoPoint(0.0, 0.0).also { bbox.getSouthEastPoint(reuse = it) }

        // The order comes from the constructor, so one walker always uses the same strategy.
        when (type) {
            TraversalOrder.ZXY -> traverseRowMajor(nw, se, zoomMin, zoomMax, callback, tileSize)
            TraversalOrder.ZYX -> traverseColumnMajor(nw, se, zoomMin, zoomMax, callback, tileSize)
            TraversalOrder.RADIAL -> traverseRadial(bbox, nw, se, zoomMin, zoomMax, callback, tileSize)
        }
    }

    /**
     * Per zoom, emits the tile under the box centre first, then steps a SpiralWalker outward
     * around it and emits each spiral position inside the inclusive tile rectangle.
     */
    private fun traverseRadial(bbox: BoundingBox, nw: GeoPoint, se: GeoPoint, zoomMin: Int, zoomMax: Int, visitor: TileVisitor, tileSize: Int) {
        val walker = SpiralWalker()
        val center = bbox.getCenter()

        zoomLoop@ for (z in zoomMin..zoomMax) {
            if (visitor.isCancelled()) break

            val tNW = PointL(0, 0)
            projection.lonLatToTile(nw.longitude, nw.latitude, z, tileSize, tNW)
            val x1 = tNW.x
            val y1 = tNW.y

            val tSE = PointL(0, 0)
            projection.lonLatToTile(se.longitude, se.latitude, z, tileSize, tSE)
            val x2 = tSE.x
            val y2 = tSE.y

            visitor.onRowBounds(z, x1, x2, y1, y2)

            // Calculate the center tile for this zoom level
            val centerTile = PointL(0, 0)
            projection.lonLatToTile(center.longitude, center.latitude, z, tileSize, centerTile)
            val cx = centerTile.x
            val cy = centerTile.y

            // Always emit the center tile first
            visitor.onTile(cx, cy, z)

            // Positions outside the rectangle are skipped, not ended on: the spiral stops only
            // after its four side flags are all set.
            var spiralDone = false
            while (!spiralDone) {
                if (visitor.isCancelled()) break@zoomLoop

                walker.step() // advance to the next spiral position

                val nx = cx + walker.gridX
                val ny = cy + walker.gridY

                // If the tile is inside the BBox, emit it
                if (nx >= x1 && nx <= x2 && ny >= y1 && ny <= y2) {
                    visitor.onTile(nx, ny, z)
                } else {
                    // Mark each side on which the spiral has left the BBox;
                    // the spiral ends once all four sides are marked.
                    if (nx < x1) walker.leftDone = true
                    if (nx > x2) walker.topDone = true
                    if (ny < y1) walker.rightDone = true
                    if (ny > y2) walker.downDone = true

                    spiralDone = walker.leftDone && walker.topDone && walker.rightDone && walker.downDone
                }
            }
            // The same walker serves every zoom, so it is reset before the next level's spiral
            // begins.
            walker.reset()
        }
        visitor.onFinished()
    }

    /**
     * x is the outer loop and y the inner one. For x 3..4 and y 7..8, the order is (3,7), (3,8),
     * (4,7), (4,8). isCancelled is checked before every tile, and a cancel jumps straight to
     * onFinished.
     */
    private fun traverseRowMajor(nw: GeoPoint, se: GeoPoint, zoomMin: Int, zoomMax: Int, visitor: TileVisitor, tileSize: Int) {
        zoomLoop@ for (z in zoomMin..zoomMax) {
            if (visitor.isCancelled()) break

            val tNW = PointL(0, 0)
            projection.lonLatToTile(nw.longitude, nw.latitude, z, tileSize, tNW)
            val x1 = tNW.x
            val y1 = tNW.y

            val tSE = PointL(0, 0)
            projection.lonLatToTile(se.longitude, se.latitude, z, tileSize, tSE)
            val x2 = tSE.x
            val y2 = tSE.y

            // Pre-notify visitor of boundaries for this zoom
            visitor.onRowBounds(z, x1, x2, y1, y2)

            for (xi in x1..x2) {
                if (visitor.isCancelled()) break@zoomLoop
                for (yi in y1..y2) {
                    if (visitor.isCancelled()) break@zoomLoop
                    visitor.onTile(xi, yi, z)
                }
            }
        }
        visitor.onFinished()
    }

    /**
     * Mirror of traverseRowMajor with y outer and x inner. For the same ranges, the order is
     * (3,7), (4,7), (3,8), (4,8).
     */
    private fun traverseColumnMajor(nw: GeoPoint, se: GeoPoint, zoomMin: Int, zoomMax: Int, visitor: TileVisitor, tileSize: Int) {
        zoomLoop@ for (z in zoomMin..zoomMax) {
            if (visitor.isCancelled()) break

            val tNW = PointL(0, 0)
            projection.lonLatToTile(nw.longitude, nw.latitude, z, tileSize, tNW)
            val x1 = tNW.x
            val y1 = tNW.y

            val tSE = PointL(0, 0)
            projection.lonLatToTile(se.longitude, se.latitude, z, tileSize, tSE)
            val x2 = tSE.x
            val y2 = tSE.y

            visitor.onRowBounds(z, x1, x2, y1, y2)

            for (yi in y1..y2) {
                if (visitor.isCancelled()) break@zoomLoop
                for (xi in x1..x2) {
                    if (visitor.isCancelled()) break@zoomLoop
                    visitor.onTile(xi, yi, z)
                }
            }
        }
        visitor.onFinished()
    }
}
