/*
 * Renders a geometry collection into a new bitmap without a live map. render sizes and fills the
 * bitmap, then builds a private OffscreenMapView. It centers and zooms that view on either the
 * requested bbox or the collection's own bounds, then draws polygons, multipolygons, lines and
 * points onto the canvas in that order. Each overlay projects its coordinates through the
 * offscreen view, which provides the MapView projection and clipping methods using Mercator tile
 * math and answers overlay-management calls with no-ops or fixed results. The path, centerReuse
 * and the two clip points are scratch objects held by the renderer and shared by each render and
 * the view it creates.
 */
package app.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import app.overlay.MapOverlay as MapViewOverlay
import app.util.DistanceCalculator
import app.util.LineClipper
import com.miberen.mapapp.MapView
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.ViewStateHolder
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import geo.PointF2
import java.io.File
import kotlin.math.abs
import kotlin.math.pow

/**
 * Helper class to render offline raster images from a feature collection.
 */
class MapRenderer {

    /**
     * Options for render. A null bbox makes render fit the view to the collection's bounding box.
     * A null backgroundColor leaves the new bitmap unfilled.
     */
    class RenderParams {
        var bbox: BoundingBox? = null
            private set
        var style: PaintStyle? = null
            private set
        var width: Int = 256
            private set
        var height: Int = 256
            private set
        /**
         * Opaque white by default, painted over the whole bitmap before any geometry.
         */
        var backgroundColor: Int? = Color.parseColor("#ffffffff")
            private set
        /**
         * -1 means render sets no zoom for a supplied bbox, leaving the offscreen view at zoom 0.
         */
        var zoomLevel: Int = -1
            private set
    }

    /**
     * Scratch path passed as the reuse object to each polygon, multipolygon and line in a render.
     */
    private val path = Path()
    // Reused when computing the center of a bbox
    private val centerReuse = GeoPoint()
    /**
     * Crossing points written by findExitEdge in clipLineToView, then copied into the caller's
     * endpoints.
     */
    private val clipStart = PointF2(0f, 0f)
    private val clipEnd = PointF2(0f, 0f)

    fun render(ftCollection: GeometryCollection, params: RenderParams = RenderParams()): Bitmap {
        // Create bitmap
        val bitmap = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // The background is filled first so that geometry lands on top of it.
        params.backgroundColor?.let { canvas.drawColor(it) }

        // Initialize view single use for this render
        val mapView = OffscreenMapView(params.width, params.height)
        val bounds = if (params.bbox != null) {
            // Use provided bbox
            mapView.setViewBbox(params.bbox!!)
            // Storing the bbox makes getVisibleBox report it; the center is then taken from the
            // same box.
            mapView.setMapCenter(params.bbox!!.getCenter(centerReuse))
            // Set zoom
            if (params.zoomLevel != -1) {
                // No fitting is done for a caller-supplied bbox, so only an explicit level changes
                // the zoom.
                mapView.setZoomLevel(params.zoomLevel)
            }
            params.bbox
        } else {
            // Calculate bbox from collection
            val mapBbox = ftCollection.getBoundingBox()
            // The center must be set before the zoom search, because zoomForSize reads the center
            // latitude to get meters per pixel.
            mapView.setMapCenter(mapBbox.getCenter(centerReuse))
            val bestZoom = mapView.getZoomLevelForBbox(mapBbox)
            // zoomForSize returns -1 when even zoom 1 cannot cover the box; the view then keeps
            // zoom 0.
            if (bestZoom > 0) mapView.setZoomLevel(bestZoom)
            mapBbox
        }

        // Draw
         if(bounds != null) {
             // Draw polygons
            for (o in ftCollection.polygons) {
                // Polygons and multipolygons receive params.style, while lines and points get
                // null. Later lists paint over earlier ones, so points end up on top.
                o.drawOverlay(canvas, mapView, bounds, path, false, params.style)
            }
            // Draw multipolygons
            for (mp in ftCollection.multiPolygons) {
                mp.drawOverlay(canvas, mapView, bounds, path, false, params.style)
            }
            // Draw lines
            for (line in ftCollection.paths) {
                line.drawOverlay(canvas, mapView, bounds, path, false, null)
            }
             // Draw points
            for (marker in ftCollection.nodes) {
                // Points get Unit rather than the path as their scratch object.
                marker.drawOverlay(canvas, mapView, bounds, Unit, false, null)
            }
        }

        return bitmap
    }

    /**
     * A lightweight implementation of MapView for offline rendering.
     * Does not handle touch or tiles.
     */
    private inner class OffscreenMapView(private val width: Int, private val height: Int) : MapView {
        
        /**
         * Source of ground resolution and of longitude/latitude to world-pixel conversions, used
         * for both the zoom search and projection.
         */
        private val tileMath = ViewStateHolder()
        /**
         * Supplies the point-in-rect, segment intersection and distance checks for clipLineToView.
         */
        private val clipper = LineClipper()
        
        private var mapRotation = 0f
        private var busy = false
        private var zoomLevel = 0
        /**
         * Becomes true only through init, which loads nothing; isReady reports it.
         */
        private var tilesLoaded = false
        private var pendingRequests = 0
        private var uniqueZoomLevel = 0
        
        /**
         * Corner scratch points for getZoomLevelForBbox, overwritten on each call.
         */
        private val cornerTopLeft = GeoPoint(0.0, 0.0)
        private val cornerTopRight = GeoPoint(0.0, 0.0)
        private val cornerBottomLeft = GeoPoint(0.0, 0.0)
        private val cornerBottomRight = GeoPoint(0.0, 0.0)
        
        private val distanceCalc = DistanceCalculator()

        /**
         * Stays an empty BoundingBox unless setViewBbox is called; getVisibleBox copies from it.
         */
        private var viewBbox: BoundingBox = BoundingBox()
        /**
         * Integer halves, truncated: a 257-pixel width gives 128.
         */
        private val halfWidth = (width / 2f).toInt()
        private val halfHeight = (height / 2f).toInt()
        /**
         * Pixel rectangle of the whole view. It is the clip target for clipLineToView and the
         * reference for the wrap checks in projectToScreen.
         */
        private val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        /**
         * Center in degrees. Both projection and the zoom search read it, so it must be set before
         * either.
         */
        private val mapCenter = GeoPoint(0.0, 0.0)
        /**
         * World pixel size of one tile. Together with zoomScale it gives the world width of 256 ×
         * 2^zoom used for wrapping.
         */
        private val tileSize = 256
        private var baseScale = 1.0f
        private val overZoomFactor = 1f
        private var enabled = true
        
        fun isEnabled(): Boolean = enabled
        
        override fun redraw() {}

        override fun addOverlay(overlay: MapViewOverlay) {}

        override fun removeOverlay(overlay: MapViewOverlay): Boolean = false

        override fun clearOverlays() {}

        override fun moveMap(lat: Double, lon: Double, x: Float, y: Float, z: Boolean): Boolean = false

        override fun init(
            ctx: Context,
            cacheRoot: File,
            layer: TiledMapLayer?,
            callback: TileMapViewCallback,
            lat: Double,
            lon: Double,
            zoom: Int
        ) {
            // Marks the view ready without loading any tiles; all arguments are ignored.
            tilesLoaded = true
        }

        override fun isDrawing(): Boolean = busy

        override fun isReady(): Boolean = tilesLoaded

        override fun addOverlayAt(
            overlay: MapViewOverlay,
            pos: MapView.OverlayLayer?
        ) {}

        fun onTap(point: PointF2?): Boolean = false

        override fun getBaseScale(): Float = baseScale

        override fun getHeading(): Float = 0f

        override fun getMapOverlays(): List<MapViewOverlay> = ArrayList()

        override fun getMapRotation(): Float = mapRotation

        override fun getMetersPerPixel(): Double {
             // Uses the center latitude, because groundResolution takes a latitude and the result
             // varies with it.
             return tileMath.groundResolution(mapCenter.latitude, zoomLevel, tileSize, getBaseScale())
        }

        override fun getOverZoomFactor(): Float = overZoomFactor

        override fun getPendingRequestsCount(): Int = pendingRequests

        override fun getTiledMapLayer(): TiledMapLayer? = null

        override fun getTiledOverlay(): TiledMapLayer? = null

        override fun getUniqueTileZoomLevel(): Int = uniqueZoomLevel

        override fun getViewOverlays(): List<MapViewOverlay> = ArrayList()

        override fun getZoomLevel(): Int = zoomLevel

        override fun getZoomLevelAdjustedToESPGS3857(): Int = zoomLevel

        override fun locationToPoint(
            loc: Location,
            reuse: PointF2
        ): PointF2? {
            // Only the latitude and longitude of the Location are projected.
            return projectToScreen(loc.latitude, loc.longitude, reuse)
        }

        override fun containsOverlay(overlay: MapViewOverlay): Boolean = false

        override fun invalidate() {}

        override fun onDestroy() {}

        override fun setMapCenterLatLon(
            lat: Double,
            lon: Double
        ) {
            // Changes only the center; the zoom and viewBbox stay as they are.
            mapCenter.setLatLon(lat, lon)
        }

        override fun getViewBounds(reuse: Rect) {
            reuse.set(0, 0, width, height)
        }

        override fun toPixel(
            gPoint: GeoPoint2,
            reuse: PointF2
        ): PointF2? {
            return projectToScreen(gPoint.latitude, gPoint.longitude, reuse)
        }

        fun getZoomLevelForBbox(bbox: BoundingBox): Int {
            // All four corners are read so that the north and south widths, and the west and east
            // heights, can each be measured. The larger of each pair is taken so the whole box
            // fits.
            val topLeft = bbox.getNorthWestPoint(cornerTopLeft)
            val topRight = bbox.getNorthEasPoint(cornerTopRight)
            val bottomLeft = bbox.getSouthWestPoint(cornerBottomLeft)
            val bottomRight = bbox.getSouthEastPoint(cornerBottomRight)
            val maxWidthMeters = Math.max(
                distanceCalc.distance(topLeft, topRight),
                distanceCalc.distance(bottomLeft, bottomRight)
            )
            val maxHeightMeters = Math.max(
                distanceCalc.distance(topLeft, bottomLeft),
                distanceCalc.distance(topRight, bottomRight)
            )
            return zoomForSize(maxWidthMeters.toFloat(), maxHeightMeters.toFloat())
        }

        /**
         * Determine the zoom-level needed to ensure that [w] by [h] meters rectangle are visibly in the view's bounds
         * at the current latitude.
         */
        fun zoomForSize(w: Float, h: Float): Int {
            // Scans from the closest zoom outwards, so the first level whose view span exceeds the
            // box is the highest zoom that shows it entirely.
            for (zoom in 23 downTo 1) {
                val metersPerPx = tileMath.groundResolution(mapCenter.latitude, zoom, this.tileSize, this.baseScale)
                // widthPx and heightPx hold meters covered by the view: pixel count times meters
                // per pixel. With 256 px at 10 m/px the view spans 2560 m, so a 2000 m by 1500 m
                // box fits. At 5 m/px it spans 1280 m and the box does not fit.
                val widthPx = width * metersPerPx
                val heightPx = height * metersPerPx

                // The comparison is strict, so a box exactly as wide as the view span moves the
                // search on to a lower zoom.
                if (widthPx > w && heightPx > h)
                    return zoom
            }
            // Even zoom 1 cannot cover the box; callers treat -1 as no zoom found.
            return -1
        }

        override fun getVisibleBox(reuse: BoundingBox): BoundingBox {
            // Copies into reuse, so callers get the values without holding viewBbox itself.
            reuse.setFrom(viewBbox)
            return reuse
        }

        override fun clipLineToView(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double,
            reuse0: PointF2,
            reuse1: PointF2,
            sortEnds: Boolean
        ): Boolean {
            // Both endpoints are projected into the caller's points first, so on return they hold
            // pixels even when the segment misses the view.
            latLonToPixel(lat1, lon1, reuse0, true)
            latLonToPixel(lat2, lon2, reuse1, true)

            val startIsWithin = clipper.isInside(bounds, reuse0)
            val endIsWithin = clipper.isInside(bounds, reuse1)

            // The cases depend on which endpoints lie in the view rect. Whenever an endpoint is
            // replaced, the replacement is a crossing on the view's border.
            if (startIsWithin && endIsWithin) {
                return true
            } else if (!startIsWithin && endIsWithin) {
                // start is outside, end is within
                findExitEdge(0, reuse0, reuse1, clipStart)

                // An entry edge of 0 matches no edge number, so all four edges are tried. Example:
                // in a 100×100 view the segment (-50,50)→(50,50) crosses only the left edge, and
                // reuse0 becomes (0,50).
                reuse0.setFromPoint(clipStart)
                return true
            } else if (startIsWithin && !endIsWithin) {
                // start is within, end is outside
                findExitEdge(0, reuse0, reuse1, clipEnd)

                // Same search as above, with the crossing replacing the end that lies outside.
                reuse1.setFromPoint(clipEnd)
                return true
            } else if (!startIsWithin && !endIsWithin && clipper.intersectsRect(reuse0, reuse1, bounds)) {
                // both ends are outside the bbox...
                val entryEdge = findExitEdge(0, reuse0, reuse1, clipStart)
                // Skipping the edge found first makes the second search return the other crossing.
                findExitEdge(entryEdge, reuse0, reuse1, clipEnd)

                // Unsorted, the crossings come out in edge-test order (top, bottom, left, right),
                // not in the segment's direction.
                if (!sortEnds) {
                    reuse0.setFromPoint(clipStart)
                    reuse1.setFromPoint(clipEnd)
                    return true
                }

                // Distances are measured from the projected start before reuse0 is overwritten.
                // The crossing nearer the original start therefore becomes the new start, which
                // keeps the segment's direction.
                val distStart2Start = clipper.distance(reuse0, clipStart)
                val distStart2End = clipper.distance(reuse0, clipEnd)

                if (distStart2Start > distStart2End) {
                    reuse0.setFromPoint(clipEnd)
                    reuse1.setFromPoint(clipStart)
                } else {
                    reuse0.setFromPoint(clipStart)
                    reuse1.setFromPoint(clipEnd)
                }

                return true
            } else {
                // The segment lies wholly outside the view; reuse0 and reuse1 keep their
                // projected, unclipped pixels.
                return false
            }
        }

        override fun latLonToPixel(
            lat: Double,
            lon: Double,
            reuse: PointF2,
            z: Boolean
        ): PointF2? {
            // The last flag is ignored; every call uses the same projection with wrapping.
            return projectToScreen(lat, lon, reuse)
        }

        fun onLongPress(point: PointF2?): Boolean = false

        override fun setDoDraw(doDraw: Boolean) {}

        override fun setMapCenter(center: GeoPoint2) {
             mapCenter.setFromPoint(center)
        }

        override fun setTiledMapLayer(layer: TiledMapLayer) {}

        override fun drawBitmap(
            bmp: Bitmap,
            left: Int,
            top: Int,
            scale: Float,
            list: List<MapViewOverlay>?
        ) {}

        override fun onResume() {}

        override fun screenToMap(
            x: Float,
            y: Float,
            reuse: GeoPoint?
        ): GeoPoint? = null

        override fun getMapCenter(reuse: GeoPoint): GeoPoint {
            reuse.setFrom(mapCenter)
            return reuse
        }

        /**
         * There is no range check here, unlike in zoomIn and zoomOut.
         */
        override fun setZoomLevel(level: Int) {
            zoomLevel = level
        }

        /**
         * Steps one level only while the result stays within canZoomTo's range of 1 to 23; the
         * pixel center is ignored.
         */
        override fun zoomIn(ptCenterPx: PointF2?): Boolean = canZoomTo(zoomLevel + 1).also { if (it) zoomLevel++ }

        override fun zoomOut(ptCenterPx: PointF2?): Boolean = canZoomTo(zoomLevel - 1).also { if (it) zoomLevel-- }

        /**
         * The parameter shadows the field, so this checks the requested level, not the current
         * one.
         */
        override fun canZoomTo(zoomLevel: Int): Boolean = zoomLevel in 1..23

        override fun zoomAt(zoomDest: Double, newMapCenterLat: Double, newMapCenterPx: PointF2?, bAnimated: Boolean): PointF2? {
            // Fractional zooms are truncated, so 12.7 becomes 12. The latitude and animation
            // arguments are ignored, and the pixel center is handed back unchanged.
            setZoomLevel(zoomDest.toInt())
            return newMapCenterPx
        }

        override fun zoomToBox(
            north: Double, east: Double, south: Double, west: Double,
            ptCenterPx: PointF2?, maxScreen: PointF2?, bAnimated: Boolean
        ): Boolean {
            val box = BoundingBox(north, east, south, west)
            // The center is set before the zoom search, which depends on the center latitude. The
            // method returns true only when a zoom from 1 to 23 was found and applied.
            setMapCenter(box.getCenter(centerReuse))
            val zoom = getZoomLevelForBbox(box)
            if (zoom > 0) setZoomLevel(zoom)
            return zoom > 0
        }

        override fun setClipRect(clip: Rect?) {}

        override fun countTilesIn(boundingBox: BoundingBox?): Int = 0

        override fun isAnimating(): Boolean = false

        override fun getHeight(): Int = height

        /**
         * Project the given coordinates to view pixels, stored in [reuse].
         *
         * If a position left or right of the view gets closer to it when shifted by the world width,
         * the shifted x is used.
         *
         * Returns null if the view has no size.
         */
        private fun projectToScreen(lat: Double, lon: Double, reuse: PointF2): PointF2? {
            if (width <= 0 || height <= 0) {
                return null
            }

            // World pixel position of the view's top-left corner: the center's world position
            // minus half the view. Subtracting it from a point's world position gives view pixels.
            val leftTopWorldX = tileMath.lonToPixelX(mapCenter.longitude, zoomLevel, tileSize) - halfWidth
            val leftTopWorldY = tileMath.latToMercatorY(mapCenter.latitude, zoomLevel, tileSize) - halfHeight

            reuse.x = (tileMath.lonToPixelX(lon, zoomLevel, tileSize) - leftTopWorldX).toFloat()
            reuse.y = (tileMath.latToMercatorY(lat, zoomLevel, tileSize) - leftTopWorldY).toFloat()

            reuse.let {
                // Only x wraps, and by at most one world width. Example at zoom 1: the world is 2
                // × 256 = 512 px wide. A point at x = -400 is 400 px left of the view, while -400
                // + 512 = 112 is only 112 px from the left edge, so 112 is used.
                if (reuse.x < bounds.left) {
                    // check if we get closer...
                    val wrappedWidth = (zoomScale(zoomLevel) * tileSize).toDouble()
                    val origDist = abs(reuse.x - bounds.left).toDouble()
                    val otherX = reuse.x + wrappedWidth
                    val altDist = abs(otherX - bounds.left)
                    if (altDist < origDist) {
                        reuse.x = otherX.toFloat()
                    }
                } else if (reuse.x > bounds.right) {
                    val wrappedWidth = (zoomScale(zoomLevel) * tileSize).toDouble()
                    val origDist = abs(it.x - bounds.right).toDouble()
                    val otherX = it.x - wrappedWidth
                    val altDist = abs(otherX - bounds.right)
                    if (altDist < origDist) {
                        reuse.x = otherX.toFloat()
                    }
                }
            }

            return reuse
        }
        
        // Number of tiles along one axis at the given zoom level
        private fun zoomScale(i: Int): Int {
             // Exact across the zoom range used here, since 2^23 = 8388608 fits easily in an Int.
             return 2.0.pow(i.toDouble()).toInt()
        }

        /**
         * Finds the view edge crossed by the segment [p0]-[p1], skipping [entryEdge], and stores the crossing in
         * [outPoint]. Edges: 8 top, 4 bottom, 1 left, 2 right; -1 if none is crossed.
         */
        private fun findExitEdge(
            entryEdge: Int,
            p0: PointF2,
            p1: PointF2,
            outPoint: PointF2
        ): Int {
            // Edges are tried top, bottom, left, right. The first crossing found wins and is left
            // in outPoint, so for a segment crossing two edges the result depends on this order.
            if (entryEdge != 8) {
                scratchStart.setXY(0f, 0f)
                scratchEnd.setXY(width.toFloat(), 0f)
                if (clipper.segmentIntersection(
                        scratchStart,
                        scratchEnd, p0, p1, false, outPoint
                    )
                ) {
                    return 8
                }
            }

            if (entryEdge != 4) {
                scratchStart.setXY(0f, height.toFloat())
                scratchEnd.setXY(width.toFloat(), height.toFloat())
                if (clipper.segmentIntersection(
                        scratchStart,
                        scratchEnd, p0, p1, false, outPoint
                    )
                ) {
                    return 4
                }
            }

            if (entryEdge != 1) {
                scratchStart.setXY(0f, 0f)
                scratchEnd.setXY(0f, height.toFloat())
                if (clipper.segmentIntersection(
                        scratchStart,
                        scratchEnd, p0, p1, false, outPoint
                    )
                ) {
                    return 1
                }
            }

            if (entryEdge != 2) {
                scratchStart.setXY(width.toFloat(), 0f)
                scratchEnd.setXY(width.toFloat(), height.toFloat())
                if (clipper.segmentIntersection(
                        scratchStart,
                        scratchEnd, p0, p1, false, outPoint
                    )
                ) {
                    return 2
                }
            }

            return -1
        }

        /**
         * Scratch endpoints for the edge being tested. They are declared after findExitEdge but
         * initialized at construction, before any call can use them.
         */
        private val scratchStart = PointF2(0f, 0f)
        private val scratchEnd = PointF2(0f, 0f)

        fun setViewBbox(bbox: BoundingBox) {
            // Keeps the caller's object itself; getVisibleBox copies from it on every call.
            viewBbox = bbox
        }

    }
}
