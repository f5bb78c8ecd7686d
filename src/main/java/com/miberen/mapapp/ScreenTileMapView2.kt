/*
 * Adapts the tiled map view to the MapView interface and adds the helpers screens call, most by
 * forwarding to one inherited operation such as moveCenterTo, zoomTo, zoomLevelForBoundingBox,
 * screenToGeo, geoToScreen or getMapBounds. Its own state is a feature flag table, a resumed flag
 * read by isDrawing, an optional clip rect and a corner radius. onDraw applies the clip and the
 * radius around the inherited drawing. tmpBox, cornerPath and cornerRect are scratch objects
 * shared across calls, so zoomToBox and onDraw allocate nothing each time.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.util.AttributeSet
import android.util.SparseBooleanArray
import app.overlay.MapOverlay
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import geo.PointF2
import java.io.File

/**
 * The on-screen map view: the tiled map view [TileMapView2] with the [MapView] interface of the
 * map screen, overlays and the helpers the screens call (center, zoom, features, rounded corners).
 */
open class ScreenTileMapView2 @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    TileMapView2(ctx, attrs) {

    /**
     * Filled by setFeature; a feature that was never set reads as off.
     */
    private val features = SparseBooleanArray()

    private var clipRect: Rect? = null

    /**
     * Starts true; onResume sets it, onDestroy clears it, and isDrawing requires it.
     */
    private var resumed = true

    /**
     * Scratch box refilled by zoomToBox on every call, so its contents are only meaningful during
     * that call.
     */
    private val tmpBox = BoundingBox()

    /**
     * Scratch path and rectangle, rebuilt in onDraw on each frame that has rounded corners.
     */
    private val cornerPath = Path()

    private val cornerRect = RectF()

    /** Radius of the rounded corners of the view in pixels; 0 for none. */
    var roundedCornersRadius: Float = 0f
        set(value) {
            field = value
            // Invalidates so that the new radius shows on the next draw.
            invalidate()
        }

    // ------------------------------------------------------------------ screen helpers

    /**
     * Initializes the map view with the default background.
     */
    fun initialize(ctx: Context, sdCardCacheRoot: File, tcInfo: TiledMapLayer, callback: TileMapViewCallback,
                   centerLatitude: Double, centerLongitude: Double, zoomLevel: Int) {
        // Passes null for the extra argument of the longer initialize overload.
        initialize(ctx, sdCardCacheRoot, tcInfo, callback, null, centerLatitude, centerLongitude, zoomLevel)
    }

    fun postRedraw() {
        // Posting queues the redraw on the view's UI thread after the current work, so callers on
        // any thread can use it.
        post { redraw() }
    }

    fun destroyMap() {
        destroy()
    }

    fun stopTileLoading() {
        cancelTileRequests()
    }

    /**
     * Same effect as stopTileLoading: it only cancels the pending tile requests.
     */
    fun pauseTiles() {
        cancelTileRequests()
    }

    fun reloadTiles() {
        // The cache is cleared first, so the redraw cannot reuse the old tiles.
        clearTileCache()
        redraw()
    }

    /** Setting a bitmap draws the view as shown into it (printing and image export). */
    var bitmap: Bitmap?
        get() = null
        set(value) {
            // Draws the whole view into the bitmap through onDraw, so the clip rect and rounded
            // corners apply to it too; a null value does nothing, and the getter always returns
            // null.
            value?.let { draw(Canvas(it)) }
        }

    override fun refreshMap() {
        redraw()
        // Besides redraw, invalidate schedules a new onDraw pass.
        invalidate()
    }

    fun centerOn(lat: Double, lon: Double) {
        moveCenterTo(lat, lon)
    }

    /** The map center as a new point. */
    override fun getMapCenter(): GeoPoint = getMapCenter(GeoPoint())

    fun fromPixels(x: Int, y: Int, reuse: GeoPoint): GeoPoint? = screenToGeo(x.toFloat(), y.toFloat(), reuse)

    /** The visible area of the map. */
    fun getVisibleBBox(): BoundingBox = getMapBounds(BoundingBox())

    /** true when the map is drawn with a scale other than 1 (a custom base scale). */
    val isDrawBackground: Boolean
        get() = getBaseScale() != 1f

    fun pixelToGeoPoint(x: Float, y: Float, reuse: GeoPoint): GeoPoint? {
        return screenToGeo(x, y, reuse)
    }

    override fun setZoomLevel(zoom: Int) {
        zoomTo(zoom)
    }

    /**
     * This method and the three after it compute the same thing: zoomLevelForBoundingBox for the
     * box.
     */
    fun getZoomLevelFor(bbox: BoundingBox): Int = zoomLevelForBoundingBox(bbox)

    fun getZoomLevelForBounds(bbox: BoundingBox): Int = zoomLevelForBoundingBox(bbox)

    fun computeZoomForBox(bbox: BoundingBox): Int = zoomLevelForBoundingBox(bbox)

    override fun getZoomForBounds(bbox: BoundingBox): Int = zoomLevelForBoundingBox(bbox)

    /**
     * Moves the map so that the point lies the given pixels away from the center.
     */
    fun setMapCenterAnimated(lat: Double, lon: Double, xPx: Float, yPx: Float, animated: Boolean) {
        moveMap(lat, lon, xPx, yPx, animated)
    }

    /**
     * A null point leaves the choice of zoom center to zoomInAt, as the MapView overload with null
     * would.
     */
    fun zoomIn(): Boolean = zoomInAt(null)

    fun zoomOut(): Boolean = zoomOutAt(null)

    fun setFeature(feature: Int, on: Boolean) {
        features.put(feature, on)
    }

    fun isFeatureOn(feature: Int): Boolean = features.get(feature, false)

    // ------------------------------------------------------------------ MapView

    override fun containsOverlay(mapOverlay: MapOverlay): Boolean {
        // An overlay counts as present if it is in either the map overlay list or the view overlay
        // list.
        return getMapOverlays().contains(mapOverlay) || getViewOverlays().contains(mapOverlay)
    }

    override fun clearOverlays() {
        // Walks a copy of each list, because removeOverlay changes the list and removing while
        // iterating the original would fail.
        for (o in ArrayList(getMapOverlays())) {
            removeOverlay(o)
        }
        for (o in ArrayList(getViewOverlays())) {
            removeOverlay(o)
        }
    }

    /**
     * Needs a layer and a non-zero laid-out size; before the first layout, width and height are 0.
     */
    override fun isReady(): Boolean = getTiledMapLayer() != null && width > 0 && height > 0

    override fun onResume() {
        resumed = true
        setDoDraw(true)
    }

    override fun onDestroy() {
        resumed = false
        // resumed is cleared before destroy, so isDrawing reports false from then on.
        destroy()
    }

    override fun init(context: Context, file: File, tiledMapLayer: TiledMapLayer, tileMapViewCallback: TileMapViewCallback,
                      mapCenterLat: Double, mapCenterLon: Double, mapCenterZoom: Int) {
        initialize(context, file, tiledMapLayer, tileMapViewCallback, mapCenterLat, mapCenterLon, mapCenterZoom)
    }

    override fun zoomIn(ptCenterPx: PointF2?): Boolean = zoomInAt(ptCenterPx)

    override fun zoomOut(ptCenterPx: PointF2?): Boolean = zoomOutAt(ptCenterPx)

    override fun canZoomTo(zoomLevel: Int): Boolean {
        val layer = getTiledMapLayer() ?: return false
        // The range is inclusive: with min 3 and max 18, levels 3 and 18 pass and 19 fails.
        // Without a layer, no level passes.
        return zoomLevel >= layer.minZoomLevel && zoomLevel <= layer.maxZoomLevel
    }

    override fun moveMap(latDest: Double, lonDest: Double, xPxToMove: Float, yPxToMove: Float, bAnimated: Boolean): Boolean {
        if (getTiledMapLayer() == null) return false
        // A zero offset means the point itself becomes the new center.
        if (xPxToMove == 0f && yPxToMove == 0f) {
            moveCenterTo(latDest, lonDest)
            return true
        }
        // the point is to lie xPxToMove/yPxToMove away from the center: move the center the other way
        val p = geoToScreen(latDest, lonDest, PointF2(), false) ?: return false
        // Example: if the point shows at (500, 400) and should lie 100 px right of the center, the
        // new center is the spot under (400, 400). geoToScreen runs unclipped so off-screen points
        // still convert, and a null from either conversion returns false.
        val center = screenToGeo(p.x - xPxToMove, p.y - yPxToMove, GeoPoint()) ?: return false
        moveCenterTo(center.latitude, center.longitude)
        return true
    }

    override fun zoomAt(zoomDest: Double, newMapCenterLat: Double, newMapCenterPx: PointF2?, bAnimated: Boolean): PointF2? {
        // The fractional zoom is truncated (12.7 becomes 12), and the passed center pixel is
        // returned unchanged.
        zoomTo(zoomDest.toInt())
        return newMapCenterPx
    }

    override fun zoomToBox(north: Double, east: Double, south: Double, west: Double, ptCenterPx: PointF2?,
                           maxScreen: PointF2?, bAnimated: Boolean): Boolean {
        // tmpBox is reused, so the box holds these bounds only during this call.
        tmpBox.setBounds(north, east, south, west)
        val z = zoomLevelForBoundingBox(tmpBox)
        // A negative level returns false before the center moves, leaving the map unchanged.
        if (z < 0) return false
        // Centers on the midpoint of the edges, e.g. north 50 and south 40 give latitude 45.
        moveCenterTo((north + south) / 2.0, (east + west) / 2.0)
        return zoomTo(z)
    }

    override fun getVisibleBox(rcv: BoundingBox): BoundingBox = getMapBounds(rcv)

    override fun locationToPoint(l: Location, rcv: PointF2): PointF2? = locationToScreen(l, rcv)

    override fun setClipRect(clip: Rect?) {
        clipRect = clip
        invalidate()
    }

    override fun isDrawing(): Boolean = resumed && getTiledMapLayer() != null

    override fun setMapCenterLatLon(lat: Double, lon: Double) {
        moveCenterTo(lat, lon)
    }

    override fun setMapCenter(p: GeoPoint2) {
        moveCenterTo(p.latitude, p.longitude)
    }

    override fun toPixel(geoPoint2: GeoPoint2, rcv: PointF2): PointF2? {
        // Passes clip true, where moveMap passes false.
        return geoToScreen(geoPoint2.latitude, geoPoint2.longitude, rcv, true)
    }

    override fun screenToMap(x: Float, y: Float, rcv: GeoPoint?): GeoPoint? = screenToGeo(x, y, rcv)

    override fun countTilesIn(boundingBox: BoundingBox): Int {
        val layer = getTiledMapLayer() ?: return 0
        // Falls back to 256 px tiles when the layer reports no positive size.
        val size = if (layer.tileSizePx > 0) layer.tileSizePx else 256
        // Tile indices come from Web Mercator at the current zoom level, whatever the layer's own
        // projection is.
        val proj = WebMercatorProjection()
        val z = getZoomLevel()
        val x0 = proj.pixelXToTileX(proj.lonToPixelX(boundingBox.west, z, size), z, size)
        val x1 = proj.pixelXToTileX(proj.lonToPixelX(boundingBox.east, z, size), z, size)
        // North gives the smaller tile row, since Web Mercator pixel y grows southward, so y0 is
        // normally at or below y1.
        val y0 = proj.pixelYToTileY(proj.latToPixelY(boundingBox.north, z, size), z, size)
        val y1 = proj.pixelYToTileY(proj.latToPixelY(boundingBox.south, z, size), z, size)
        // Inclusive count of the tile rectangle: columns 10 to 12 and rows 5 to 6 give 3 times 2 =
        // 6 tiles.
        return ((x1 - x0 + 1) * (y1 - y0 + 1)).toInt()
    }

    override fun drawBitmap(bitmap: Bitmap, left: Int, top: Int, rotation: Float, overlayList: List<MapOverlay>?) {
        // Draws the snapshot at the given position at scale 1.
        drawSnapshot(bitmap, left, top, 1f, null)
    }

    /**
     * Only a running zoom counts as an animation here.
     */
    override fun isAnimating(): Boolean = isInZoom()

    // ------------------------------------------------------------------ drawing

    override fun onDraw(canvas: Canvas) {
        val clip = clipRect
        val radius = roundedCornersRadius
        // Fast path: without a clip or corners, the inherited drawing runs without the save and
        // restore.
        if (clip == null && radius <= 0f) {
            super.onDraw(canvas)
            return
        }
        // save and restore bracket the clips so they do not carry over into later drawing on the
        // same canvas.
        canvas.save()
        clip?.let { canvas.clipRect(it) }
        if (radius > 0f) {
            // The rounded rectangle covers the whole view, so only its corners are cut away.
            cornerRect.set(0f, 0f, width.toFloat(), height.toFloat())
            cornerPath.reset()
            cornerPath.addRoundRect(cornerRect, radius, radius, Path.Direction.CW)
            canvas.clipPath(cornerPath)
        }
        super.onDraw(canvas)
        canvas.restore()
    }
}
