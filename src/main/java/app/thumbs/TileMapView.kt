/*
 * Renders geographic overlays into a fixed-size off-screen bitmap by implementing MapView with
 * plain pixel math in place of a live tiled view. The caller fits the view to a bounding box, adds
 * overlays and calls drawToBitmap. Fitting sets the center from the box and picks the highest zoom
 * whose ground extent covers it. Overlays receive the view in draw and can place points through
 * toPixel or clipLineToView. Projection goes through ViewStateHolder using the shared center, zoom
 * level and tile size, with scratch points held as fields. Rotation, heading and scale are fixed,
 * and lifecycle, tap and redraw calls do nothing.
 */
package app.thumbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import app.overlay.MapOverlay
import app.util.DistanceCalculator
import app.util.ErrorLog
import app.util.LineClipper
import app.util.TileSpan
import com.miberen.mapapp.MapView
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.ViewStateHolder
import geo.BoundingBox
import geo.CoordPair
import geo.GeoPoint
import geo.GeoPoint2
import geo.PointF2
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

class TileMapView(private val viewWidth: Int, private val viewHeight: Int) : MapView {
    private var tiledMapLayer: TiledMapLayer? = null
    /**
     * Replaces the tile size used by all pixel math, and its zoom range bounds findZoomForPixels
     * and canZoomTo.
     */
    override fun setTiledMapLayer(value: TiledMapLayer) {
            tiledMapLayer = value
            tileSize = tiledMapLayer!!.tileSizePx
        }
    override fun getTiledMapLayer(): TiledMapLayer? = tiledMapLayer

    override fun getTiledOverlay(): TiledMapLayer? = null

    private var zoomLevel: Int = 0
    override fun getZoomLevel(): Int = zoomLevel
    override fun setZoomLevel(zoom: Int) { zoomLevel = zoom }

    /**
     * Only init sets this to true; fitting and drawing do not check it.
     */
    override fun isReady(): Boolean = ready

    override fun isDrawing(): Boolean = drawing

    val isLoading: Boolean
        get() = loading
    override fun getPendingRequestsCount(): Int = 0
    override fun getMetersPerPixel(): Double = 0.0
    override fun getMapRotation(): Float = 0.0f
    /**
     * Base scale times over-zoom factor is 1, which is the scale findZoomForPixels passes to
     * groundResolution.
     */
    override fun getOverZoomFactor(): Float = 1.0f
    override fun getBaseScale(): Float = 1.0f
    override fun getUniqueTileZoomLevel(): Int = -1
    override fun getHeading(): Float {
            return 0f
        }

    /**
     * Map overlays are drawn before view overlays, so view overlays paint on top.
     */
    private val mapOverlays: MutableList<MapOverlay> = ArrayList()
    private val viewOverlays: MutableList<MapOverlay> = ArrayList()
    override fun getMapOverlays(): List<MapOverlay> = mapOverlays
    override fun getViewOverlays(): List<MapOverlay> = viewOverlays
    private var ready = false

    private var drawing = false

    private var loading = false

    private val widthF = viewWidth.toFloat()
    private val heightF = viewHeight.toFloat()

    /**
     * Integer division: a width of 101 gives 50, so the center sits half a pixel left of the true
     * middle.
     */
    private val halfWidth = viewWidth / 2

    private val halfHeight = viewHeight / 2

    private val bounds = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())

    private val projection = ViewStateHolder()

    /**
     * Stays 256 until a layer is set.
     */
    private var tileSize = 256

    private val mapCenter = GeoPoint()


    /**
     * Updated only by fitToBoundingBox; getVisibleBox fills the caller's box from it.
     */
    private val boundingBox = BoundingBox()

    /**
     * Turns a pixel offset from the view's top-left into a position. It finds the center in world
     * pixels, subtracts half the view to get the top-left world pixel, adds the offset and
     * converts back. For example, a center at world pixel (1000, 600) in a 200×100 view has its
     * top-left at (900, 550), so offset (200, 100) maps to (1100, 650), the bottom-right corner.
     * Returns null for a zero-size view.
     */
    private fun shiftByPixels(dx: Float, dy: Float, reuse: GeoPoint): GeoPoint? {
        if (widthF <= 0.0f || heightF <= 0.0f) {
            return null
        }
        pixelPoint.set(
            projection.lonToPixelX(centerLon, zoomLevel, tileSize),
            projection.latToMercatorY(centerLat, zoomLevel, tileSize)
        )
        val centerX = pixelPoint.x - halfWidth
        val centerY = pixelPoint.y - halfHeight
        pixelPoint.set(centerX + dx, centerY + dy)
        ErrorLog.logDebug("pixel $pixelPoint")
        pixelPoint.set(projection.pixelXToLon(pixelPoint.x, zoomLevel, tileSize), projection.pixelYToLat(pixelPoint.y, zoomLevel, tileSize))
        // After the inverse conversion pixelPoint.x holds longitude and y latitude, hence the
        // swapped order.
        reuse.setLatLon(pixelPoint.y, pixelPoint.x)
        return reuse
    }

    private val scratchA = GeoPoint()
    private val scratchB = GeoPoint()
    private val scratchC = GeoPoint()
    private val scratchD = GeoPoint()


    /**
     * The inverse of shiftByPixels: target world pixel minus top-left world pixel. With the same
     * center and view, a target at world pixel (950, 575) lands at (50, 25).
     */
    private fun projectToScreen(lat: Double, lon: Double, reuse: PointF2): PointF2? {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return null
        }
        // Calculate map center in pixel coordinates
        pixelPoint.set(
            projection.lonToPixelX(centerLon, zoomLevel, tileSize),
            projection.latToMercatorY(centerLat, zoomLevel, tileSize)
        )
        val centerX = pixelPoint.x - halfWidth
        val centerY = pixelPoint.y - halfHeight

        // Calculate target pixel
        pixelPoint.set(projection.lonToPixelX(lon, zoomLevel, tileSize), projection.latToMercatorY(lat, zoomLevel, tileSize))
        reuse.x = (pixelPoint.x - centerX).toFloat()
        reuse.y = (pixelPoint.y - centerY).toFloat()

        // Shift x by one world width if that brings it closer to the view
        if (reuse.x < bounds.left) {
            // The world is 2^zoom tiles wide, for example 8 × 256 = 2048 px at zoom 3. A point at
            // x = -1900 moves to 148, because 148 is nearer the left edge than 1900 is.
            val tileWidth = (zoomScale(zoomLevel) * tileSize).toDouble()
            val distToLeft = abs(reuse.x - bounds.left)
            val wrappedX = reuse.x + tileWidth
            val distToLeft2 = abs(wrappedX - bounds.left)
            if (distToLeft2 < distToLeft) {
                reuse.x = wrappedX.toFloat()
            }
        } else if (reuse.x > bounds.right) {
            val tileWidth = (zoomScale(zoomLevel) * tileSize).toDouble()
            val distToRight = abs(reuse.x - bounds.right)
            val wrappedX = reuse.x - tileWidth
            val distToRight2 = abs(wrappedX - bounds.right)
            if (distToRight2 < distToRight) {
                reuse.x = wrappedX.toFloat()
            }
        }
        return reuse
    }

    // Centers on the box, picks a fitting zoom and stores the resulting visible area
    fun fitToBoundingBox(bbox: BoundingBox) {
        // The center must be set first, because the zoom search reads centerLat and the corner
        // conversions below use both center and zoom.
        bbox.getCenter(mapCenter)
        // If no zoom fits, -1 is stored as the zoom level; zoomToBox reports this as false.
        zoomTo(zoomForBoundingBox(bbox))
        val topLeft = GeoPoint()
        screenToMap(0f, 0f, topLeft)
        val bottomRight = GeoPoint()
        screenToMap(widthF, heightF, bottomRight)
        // Arguments are the top latitude, right longitude, bottom latitude and left longitude of
        // the fitted view.
        boundingBox.setBounds(topLeft.latitude, bottomRight.longitude, bottomRight.latitude, topLeft.longitude)
    }

    /**
     * x and y are measured from the view's top-left; a null reuse gets a new point.
     */
    override fun screenToMap(x: Float, y: Float, reuse: GeoPoint?): GeoPoint? {
        return shiftByPixels(x, y, reuse ?: GeoPoint())
    }


    override fun toPixel(gPoint: GeoPoint2, reuse: PointF2): PointF2? {
        return projectToScreen(gPoint.latitude, gPoint.longitude, reuse)
    }

    fun projectLatLon(lat: Double, lon: Double, reuse: PointF2, clamp: Boolean): PointF2? {
        return projectToScreen(lat, lon, reuse)
    }

    override fun locationToPoint(loc: Location, reuse: PointF2): PointF2? {
        return projectToScreen(loc.latitude, loc.longitude, reuse)
    }

    fun onPause() {
    }

    fun containsPoint(point: PointF2?): Boolean {
        return false
    }

    override fun onResume() {
    }

    fun onStop() {
    }

    fun addMapOverlay(overlay: MapOverlay) {
        mapOverlays.add(overlay)
    }

    override fun addViewOverlay(overlay: MapOverlay) {
        viewOverlays.add(overlay)
    }

    override fun removeOverlay(overlay: MapOverlay): Boolean {
        // Falls through to viewOverlays when the overlay is not a map overlay, so the result is
        // false if it is in neither list.
        val tmp = if (mapOverlays.contains(overlay)) mapOverlays else viewOverlays
        return tmp.remove(overlay)
    }

    override fun setDoDraw(doDraw: Boolean) {
    }

    fun acceptPoint(point: PointF2?): Boolean {
        return false
    }

    override fun invalidate() {
    }

    override fun init(
        ctx: Context,
        cacheRoot: File,
        layer: TiledMapLayer?,
        callback: TileMapViewCallback,
        lat: Double,
        lon: Double,
        zoom: Int
    ) {
        this.ready = true
    }

    override fun onDestroy() {
    }

    val centerLat: Double
        get() = mapCenter.latitude

    val centerLon: Double
        get() = mapCenter.longitude

    override fun setMapCenterLatLon(lat: Double, lon: Double) {
        mapCenter.setLatLon(lat, lon)
    }

    override fun setMapCenter(center: GeoPoint2) {
        mapCenter.setFromPoint(center)
    }

    override fun getMapCenter(reuse: GeoPoint): GeoPoint {
        reuse.setLatLon(mapCenter.latitude, mapCenter.longitude)
        return reuse
    }

    override fun getViewBounds(reuse: Rect) {
        reuse.set(0, 0, viewWidth, viewHeight)
    }

    override fun getZoomLevelAdjustedToESPGS3857(): Int = zoomLevel

    /**
     * Width is the longer of the north and south edges and height the longer of the west and east
     * edges, in the calculator's distance units. The corners are written into the shared scratch
     * points.
     */
    fun zoomForBoundingBox(bbox: BoundingBox): Int {
        val nw = bbox.getNorthWestPoint(scratchA)
        val ne = bbox.getNorthEasPoint(scratchB)
        val sw = bbox.getSouthWestPoint(scratchC)
        val se = bbox.getSouthEastPoint(scratchD)

        val widthM = max(
            distanceCalc.distance(nw, ne),
            distanceCalc.distance(sw, se)
        ).toFloat()

        val heightM = max(
            distanceCalc.distance(nw, sw),
            distanceCalc.distance(ne, se)
        ).toFloat()
        return findZoomForPixels(widthM, heightM)
    }

    private fun zoomScale(zoom: Int): Int {
        return 2.0.pow(zoom.toDouble()).toInt()
    }

    /**
     * Walks from the highest zoom (20 without a layer) down to the lowest (0 without a layer). It
     * returns the first level where view pixels times ground resolution exceed both extents. For
     * example, a 100 px wide view covering 500 needs a resolution above 5 per pixel. Returns -1
     * when even the lowest level is too small or the range is empty.
     */
    fun findZoomForPixels(widthM: Float, heightM: Float): Int {
        var curZoomLvl = this.tiledMapLayer?.maxZoomLevel ?: 20
        val minZoomLvl = this.tiledMapLayer?.minZoomLevel ?: 0
        var retVal = -1

        // Walk down from the highest zoom until the extent fits into the view
        if (minZoomLvl <= curZoomLvl) {
            do {

                val scale = projection.groundResolution(
                    centerLat,
                    curZoomLvl,
                    tileSize,
                    getBaseScale() * getOverZoomFactor()
                )

                // The comparison is strict, so an exact fit drops to the next lower zoom.
                if (viewWidth * scale > widthM && viewHeight * scale > heightM) {
                    retVal = curZoomLvl
                    break
                } else if (curZoomLvl == minZoomLvl) {
                    break
                } else {
                    curZoomLvl--
                }
            } while (true)
        }
        return retVal
    }

    /**
     * No range check here; only zoomIn and zoomOut consult canZoomTo.
     */
    fun zoomTo(zoomLvl: Int): Boolean {
        this.zoomLevel = zoomLvl
        return true
    }

    override fun addOverlayAt(overlay: MapOverlay, posHint: MapView.OverlayLayer?) {
        this.mapOverlays.add(overlay)
    }

    override fun getVisibleBox(reuse: BoundingBox): BoundingBox {
        reuse.setFrom(boundingBox)
        return reuse
    }

    fun onSingleTap(
        lat: Double,
        lon: Double,
        x: Float,
        y: Float,
        longPress: Boolean
    ): Boolean {
        return false
    }

    /**
     * Draws onto the existing pixels of bmp without clearing them, and holds each list's lock
     * while iterating it.
     */
    private fun drawOverlays(bmp: Bitmap) {
        // Draw over the bitmap
        val canvas = Canvas(bmp)

        synchronized(mapOverlays) {
            for (overlay in mapOverlays) {
                overlay.draw(
                    canvas,
                    this,
                    MapOverlay.DrawTarget.Spot,
                    null
                )
            }
        }

        synchronized(viewOverlays) {
            for (overlay in viewOverlays) {
                overlay.draw(
                    canvas,
                    this,
                    MapOverlay.DrawTarget.Spot,
                    null
                )
            }
        }
    }

    override fun drawBitmap(
        bmp: Bitmap,
        width: Int,
        height: Int,
        rotation: Float,
        overlays: List<MapOverlay>?
    ) {
        drawOverlays(bmp)
    }

    /**
     * Projects both ends and then trims the segment to the view rectangle, writing the results
     * back into reuse0 and reuse1. It returns false only when both ends are outside and the line
     * misses the view. When one end is outside, the first edge hit replaces that end. For example,
     * in a 100×100 view, (-50, 50) to (50, 50) misses the top and bottom edges and hits the left
     * edge, so the start becomes (0, 50).
     */
    override fun clipLineToView(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
        reuse0: PointF2,
        reuse1: PointF2,
        clamp: Boolean
    ): Boolean {
        // Project both ends to screen pixels first
        projectLatLon(lat1, lon1, reuse0, true)
        projectLatLon(lat2, lon2, reuse1, true)

        val inside1 = lineClipper.isInside(bounds, reuse0)
        val inside2 = lineClipper.isInside(bounds, reuse1)

        return if (inside1 && inside2) {
            true
        } else if (!inside1 && inside2) { // Point one is outside
            // Point1 outside, exit point is now your new line start
            val tmpNone = -1
            this.findExitEdge(tmpNone, reuse0, reuse1, clipCandidateA)
            reuse0.setFromPoint(clipCandidateA)
            // point1 now inside bounds
            true
        } else if (inside1 && !inside2) { // Point two is outside
            // Point2 outside, exit point is new line end
            val tmpNone = -1
            findExitEdge(tmpNone, reuse0, reuse1, clipCandidateB)
            reuse1.setFromPoint(clipCandidateB)
            // point two now set on bounds
            true
        } else if (!inside1 && !inside2) {
            ErrorLog.logDebug("bothOutSide")
            // Both outside: check if line crosses bounds at all
            if (!lineClipper.crossesBounds(reuse0, reuse1, bounds)) {
                return false
            }
            // Line crosses: find both intersections with the bounds
            val tmpNone = -1
            // The edge found by the first call is excluded in the second, so the two candidates
            // lie on different edges.
            findExitEdge(
                findExitEdge(tmpNone, reuse0, reuse1, clipCandidateA),
                reuse0,
                reuse1,
                clipCandidateB
            )
            if (!clamp) {
                reuse0.setFromPoint(clipCandidateA)
                reuse1.setFromPoint(clipCandidateB)
                return true
            }
            // The intersection nearer to the original start becomes the new start
            val da = lineClipper.squaredDistance(reuse0, clipCandidateA)
            val db = lineClipper.squaredDistance(reuse0, clipCandidateB)
            if (da > db) {
                reuse0.setFromPoint(clipCandidateB)
                reuse1.setFromPoint(clipCandidateA)
            } else {
                reuse0.setFromPoint(clipCandidateA)
                reuse1.setFromPoint(clipCandidateB)
            }
            true
        } else {
            false
        }
    }

    // Edge flags: 0x1 left, 0x2 right, 0x4 bottom, 0x8 top; returns the first edge hit or -1
    private fun findExitEdge(
        excludeEdge: Int, pstart: PointF2, pend: PointF2, outPt: PointF2
    ): Int {
        // Edges are tested top, bottom, left, right; the first intersection is written into outPt.
        if (excludeEdge != 0x8) {
            edgeStart.setXY(0f, 0f)
            edgeEnd.setXY(viewWidth.toFloat(), 0f)
            if (lineClipper.intersect(edgeStart, edgeEnd, pstart, pend, false, outPt)) {
                return 0x8
            }
        }
        if (excludeEdge != 0x4) {
            edgeStart.setXY(0f, viewHeight.toFloat())
            edgeEnd.setXY(viewWidth.toFloat(), viewHeight.toFloat())
            if (lineClipper.intersect(edgeStart, edgeEnd, pstart, pend, false, outPt)) {
                return 0x4
            }
        }
        if (excludeEdge != 0x1) {
            edgeStart.setXY(0f, 0f)
            edgeEnd.setXY(0f, viewHeight.toFloat())
            if (lineClipper.intersect(edgeStart, edgeEnd, pstart, pend, false, outPt)) {
                return 0x1
            }
        }
        if (excludeEdge != 0x2) {
            edgeStart.setXY(viewWidth.toFloat(), 0f)
            edgeEnd.setXY(viewWidth.toFloat(), viewHeight.toFloat())
            if (lineClipper.intersect(edgeStart, edgeEnd, pstart, pend, false, outPt)) {
                return 0x2
            }
        }
        return -1
    }

    /**
     * Shared by shiftByPixels and projectToScreen; each call overwrites it.
     */
    private val pixelPoint = CoordPair()

    private val clipCandidateA = PointF2()

    private val clipCandidateB = PointF2()

    private val distanceCalc = DistanceCalculator()

    private val lineClipper = LineClipper()

    private val edgeStart = PointF2()

    private val edgeEnd = PointF2()

    private val tileSpan = TileSpan()

    /**
     * Draws only the overlays, with no map tiles, using whatever center and zoom were last set.
     */
    fun drawToBitmap(bmp: Bitmap) {
        drawOverlays(bmp)
    }

    override fun addOverlay(overlay: MapOverlay) = addMapOverlay(overlay)

    override fun containsOverlay(mapOverlay: MapOverlay): Boolean =
        mapOverlays.contains(mapOverlay) || viewOverlays.contains(mapOverlay)

    override fun clearOverlays() {
        mapOverlays.clear()
        viewOverlays.clear()
    }

    /**
     * Without a layer, the range is 0..20, the same as in findZoomForPixels.
     */
    override fun canZoomTo(zoomLevel: Int): Boolean =
        zoomLevel in (tiledMapLayer?.minZoomLevel ?: 0)..(tiledMapLayer?.maxZoomLevel ?: 20)

    /**
     * The map center does not change; only the zoom level steps.
     */
    override fun zoomIn(ptCenterPx: PointF2?): Boolean = canZoomTo(zoomLevel + 1) && zoomTo(zoomLevel + 1)

    override fun zoomOut(ptCenterPx: PointF2?): Boolean = canZoomTo(zoomLevel - 1) && zoomTo(zoomLevel - 1)

    override fun zoomAt(zoomDest: Double, newMapCenterLat: Double, newMapCenterPx: PointF2?, bAnimated: Boolean): PointF2? {
        // The fractional part is dropped and the range is not checked.
        zoomTo(zoomDest.toInt())
        return newMapCenterPx
    }

    // Centers on the destination, then moves the center so that it lies the given pixels away from it
    override fun moveMap(latDest: Double, lonDest: Double, xPxToMove: Float, yPxToMove: Float, bAnimated: Boolean): Boolean {
        mapCenter.setLatLon(latDest, lonDest)
        if (xPxToMove != 0f || yPxToMove != 0f) {
            // The new center is the point at (-x, -y) from the destination, so the destination
            // draws x px right and y px below center. For example, with x = 20 in a 200 px wide
            // view, the destination appears at 120.
            val center = shiftByPixels(halfWidth - xPxToMove, halfHeight - yPxToMove, GeoPoint()) ?: return false
            mapCenter.setFromPoint(center)
        }
        return true
    }

    override fun zoomToBox(
        north: Double, east: Double, south: Double, west: Double,
        ptCenterPx: PointF2?, maxScreen: PointF2?, bAnimated: Boolean
    ): Boolean {
        fitToBoundingBox(BoundingBox(north, east, south, west))
        // False exactly when fitting found no zoom and stored -1.
        return zoomLevel >= 0
    }

    // The thumbnail is always drawn whole, on demand (drawToBitmap)
    override fun setClipRect(clip: Rect?) {
    }

    override fun redraw() {
    }

    /**
     * Tile indices at the current zoom run from the box's west to east and north to south. The
     * reused tileSpan keeps the last box counted.
     */
    override fun countTilesIn(boundingBox: BoundingBox): Int {
        tileSpan.zoom = zoomLevel
        tileSpan.minX = projection.lonToTileX(boundingBox.west, zoomLevel, tileSize, true)
        tileSpan.maxX = projection.lonToTileX(boundingBox.east, zoomLevel, tileSize, true)
        tileSpan.minY = projection.latToTileY(boundingBox.north, zoomLevel, tileSize, true)
        tileSpan.maxY = projection.latToTileY(boundingBox.south, zoomLevel, tileSize, true)
        return tileSpan.tileCount.toInt()
    }

    override fun isAnimating(): Boolean = false

    override fun getHeight(): Int = viewHeight
}
