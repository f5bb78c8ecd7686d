/*
 * Renders a tiled map as an Android View by projecting geo positions into a per-zoom pixel grid of
 * square tiles through tileProjection. The state is built around centerLatitude/centerLongitude
 * and zoomLevel, plus a Matrix that describes how the cached front tile bitmap is shifted or
 * scaled while a pan, pinch or zoom animation is in progress. updateTiles derives the visible tile
 * range from the center, fetches bitmaps from the TileLoader nearest-first and paints them into
 * the front buffer through drawTileIfCurrent; tiles reported later arrive through onTileMessage
 * and take the same path. onDraw blits that buffer through the matrix, and through the base scale
 * when scaling is enabled, then draws map and view overlays. Touches pass through onTouchEvent to
 * the scale detector, the tap detector, a delayed long-press message and PanHandler. Nothing draws
 * until initialize has run and onSizeChanged has supplied a non-zero size.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Handler
import android.os.Message
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator
import app.overlay.MapOverlay
import app.util.MatrixInterpolator
import geo.BoundingBox
import geo.GeoPoint
import geo.PointF2
import com.miberen.mapapp.util.GeoMath
import com.miberen.mapapp.util.GeoProjection
import app.util.LineClipper
import com.miberen.mapapp.util.Logger
import com.miberen.mapapp.util.MathUtils
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import kotlin.math.roundToInt

/**
 * Until initialize() runs, updateTiles, recreateTileBuffers and onDraw all return early because
 * initialized is false.
 */
abstract class TileMapView2(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs), MapView, TiledMapView {

    /**
     * Set only in initialize(), and never cleared. It guards every path that needs the tile layer,
     * the callback and the file roots.
     */
    private var initialized = false

    /** The transformation of the drawn tile buffer (pan/zoom in progress). */
    private val matrix = Matrix()

    /**
     * Overlays drawn after the tile buffer. Access is synchronized on the list itself in
     * addOverlayAt and onDraw. They are skipped during a pinch or a zoom animation and are
     * included in snapshots.
     */
    private val mapOverlays = ArrayList<MapOverlay>()
    /**
     * Drawn after mapOverlays on every onDraw, even while zooming or animating. drawSnapshot does
     * not include them.
     */
    private val viewOverlays = ArrayList<MapOverlay>()

    /**
     * Copy of the canvas matrix, captured in onDraw right after the base-scale call when scaling
     * is enabled. mapPointsForward and scaleMatrixInverse use it to convert between base-scaled
     * screen points and buffer points.
     */
    private val scaleMatrix = Matrix()
    /**
     * Scratch target that scaleMatrixInverse fills again on every access.
     */
    private val inverseMatrix = Matrix()
    /**
     * Shared [x, y] scratch buffer for point mapping. Callers read the results back immediately
     * after each mapping call, because the next conversion overwrites them.
     */
    private val pointBuffer = FloatArray(2)

    /**
     * Used only in onDraw when baseScale is above 1, so that the upscaled buffer is drawn
     * filtered. Otherwise the bitmap is drawn with no paint.
     */
    private val bitmapPaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }
    /**
     * Bitmaps used for drawing tiles. We use one back buffer and one front buffer.
     */
    private var backBitmap: Bitmap? = null
    /**
     * The bitmap that onDraw shows; tiles are painted into it through tileCanvas. Both buffers
     * match the view size. recreateTileBuffers creates them, and onSizeChanged and destroy recycle
     * them.
     */
    private var frontBitmap: Bitmap? = null
    /**
     * Targets the current front buffer. swapBuffers and drawTileIfCurrent point it at the back
     * buffer before swapping, so after the swap it again draws into the front.
     */
    private var tileCanvas: Canvas? = null
    /**
     * Only used for the base-scale label in onDraw. Center alignment places the text horizontally
     * centered on the pivot.
     */
    private val labelPaint: TextPaint = TextPaint().apply {
        textSize = resources.getDimension(R.dimen.label_default_font_size_big)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        color = Color.WHITE
    }

    /**
     * Current tile zoom level. During an animated zoom it already holds the target level while the
     * old buffer is still being scaled on screen.
     */
    private var zoomLevel: Int = 0
    /**
     * First zoom level at which the whole map is wider than the view's longer side, computed in
     * recreateTileBuffers. Below it, tile ranges come from the projection and PanHandler limits
     * dragging.
     */
    private var uniqueTileZoomLevel: Int = 0
    /**
     * Tile edge in pixels. setTiledMapLayer replaces it with the layer's tileSizePx, and a value
     * of 0 makes updateTiles do nothing.
     */
    private var tileSize = 256
    /**
     * When false, updateTiles and onDraw do nothing. setDoDraw refreshes the tiles when drawing is
     * turned back on.
     */
    private var doDraw: Boolean = true
    /**
     * Source for map tiles.
     */
    private var tiledMapLayer: TiledMapLayer? = null
    /**
     * The optional overlay for map tiles.
     */
    private var tiledOverlay: TiledMapLayer? = null
    /**
     * The paint used to draw snapshots.
     */
    private var overlayPaint: Paint? = null
    /* Screen dims for map output. */
    private var viewWidth: Int = 0
    /**
     * Set together with viewWidth in onSizeChanged. While either is 0, the geo/screen conversions
     * return null and no tiles are requested.
     */
    private var viewHeight: Int = 0

    /* the pivot point is the center of the view */
    private var pivotX = 0f
    /**
     * The pivot is half the view size. It is the screen position of centerLatitude/centerLongitude
     * and the default zoom focus.
     */
    private var pivotY = 0f

    /**
     * Geo position shown at the pivot. Every updateTiles call recomputes offsetX/offsetY from it.
     */
    private var centerLatitude = 0.0
    private var centerLongitude = 0.0

    /**
     * Extra display scale that onDraw applies around the pivot when scaling is enabled. At 1, the
     * forward and inverse point mappings do nothing. It changes only through setBaseScale, which
     * ignores calls while scaling is disabled.
     */
    private var baseScale = 1f
    private var overZoomFactor = 1f

    /**
     * Inclusive tile index range covering the view. updateTiles recomputes it and draws both ends.
     */
    private var minTileX = 0L
    private var maxTileX = 0L
    private var minTileY = 0L
    private var maxTileY = 0L

    /* top-left corner of the view in the projected pixel system */
    private var offsetX = 0.0
    /**
     * Example: with the center at projected X 1000 and pivotX 240, offsetX is 760, so screen x 0
     * shows map pixel 760.
     */
    private var offsetY = 0.0

    /**
     * enableScaling sets it to true in every onSizeChanged. That choice selects
     * MatrixScaleListener and makes onDraw apply baseScale.
     */
    private var scalingEnabled: Boolean = false

    /**
     * Passed to each TileLoader built in recreateTileBuffers, so a rebuilt loader keeps the
     * offline mode.
     */
    private var offline: Boolean = false

    /**
     * Loop cursors for the tile enumeration in updateTiles. They are only meaningful inside its
     * synchronized block.
     */
    private var currentTileX: Long = 0
    private var currentTileY: Long = 0

    /**
     * if true, the tile map view will show a zoom animations when the zoom level is set.
     */
    private var showZoomAnimation = false
    /**
     * Reused temp array for the [MatrixInterpolator] instance.
     */
    private val matrixValues = FloatArray(9)
    /**
     * To handle (display) the animation if a new zoom level is set.
     */
    private var matrixAnimator: MatrixInterpolator? = null
    /**
     * Created lazily and reused across animations. It holds the matrix an animation ends at.
     */
    private var zoomTargetMatrix: Matrix? = null
    /**
     * `true` while a zoom animation is running.
     */
    private var animating: Boolean = false
    /**
     * Enables zooming in by double tapping the map.
     */
    private var tapZoomEnabled = true

    /**
     * Constant true, so zoomToLevel takes the matrix-scaling branch instead of erasing the front
     * buffer.
     */
    private val matrixZoomEnabled = true

    private var mapRotation: Float = 0f

    /**
     * The view rectangle inset by paddingPx on every side, set in onSizeChanged. A long press can
     * only start inside it. While it is null, before the first layout, every point counts as
     * inside.
     */
    private var visibleBounds: Rect? = null

    /**
     * Makes onMapViewAttached fire only once: on the first recreateTileBuffers call that actually
     * creates buffers.
     */
    private var initialLayoutNotified = false

    /**
     * Each recreateTileBuffers call replaces it, after clearing and shutting down the previous
     * loader. It stays null until the view has been initialized and sized.
     */
    private var tileLoader: TileLoader? = null
    /**
     * Tile storage root passed to initialize. A .nomedia file is created in it, and it must be
     * non-null when the loader is built.
     */
    private var fileRoot: File? = null
    private var cacheDir: File? = null
    /**
     * Computes the edge lengths in meters for zoomLevelForBoundingBox.
     */
    private val geoMath = GeoMath()
    /**
     * Orders the visible tiles by distance to the tile under the pivot, so the middle of the view
     * is fetched first.
     */
    private val tileComparator = TileDistanceComparator()
    private var cacheEnabled: Boolean = false
    private var drawingSpeed: Long = 0

    private var showScaleLabel = false

    /** Whether the map draws its scale label. */
    fun setShowScaleLabel(show: Boolean) {
        showScaleLabel = show
    }

    /**
     * True during a pinch. While it is set, onDraw skips the base-scale call and the map overlays.
     */
    private var inZoom: Boolean = false

    /**
     * Created on the first drawSnapshot call for the bitmap passed then. Later calls keep drawing
     * into that bitmap until releaseSnapshotResources clears it.
     */
    private var snapshotCanvas: Canvas? = null
    private var snapshotMatrix: Matrix? = null
    /**
     * Half of the snapshot bitmap size, computed by shifting right by 1; for example, a 501 px
     * width gives 250.
     */
    private var snapshotHalfWidth = 0
    private var snapshotHalfHeight = 0

    /**
     * `false` once the view was detached from its window or destroyed.
     */
    private var attached: Boolean = true

    private var callback: TileMapViewCallback? = null

    /**
     * Recreated in each onSizeChanged, with its listener chosen by isScalingEnabled.
     */
    private var scaleDetector: ScaleGestureDetector? = null

    /**
     * Created in initialize with the detector's own long press disabled; long presses come from
     * the handler message instead.
     */
    private var gestureDetector: GestureDetector? = null
    /**
     * Set only on ACTION_DOWN, so the move check in onTouchEvent measures distance from the down
     * point, not from the previous move.
     */
    private var lastTouchX: Float = 0.toFloat()
    private var lastTouchY: Float = 0.toFloat()
    /**
     * The down position that onLongPress reports when the delayed message fires.
     */
    private var touchStartX: Float = 0.toFloat()
    private var touchStartY: Float = 0.toFloat()
    /**
     * Kept squared so the move check can compare dX²+dY² without a square root; for example, a
     * slop of 8 becomes 64.
     */
    private var touchSlopSquared: Int = 0

    /**
     * Scratch corners reused by getMapBounds.
     */
    private val boundsMin = GeoPoint()
    private val boundsMax = GeoPoint()

    /**
     * Remembers the last overlay registered for each OverlayLayer hint. A later add with the same
     * hint replaces the map entry, but the earlier overlay stays in mapOverlays.
     */
    private val poshint2overlay: HashMap<MapView.OverlayLayer, MapOverlay> by lazy {
        HashMap<MapView.OverlayLayer, MapOverlay>()
    }

    private val tileProjection = WebMercatorProjection()

    /**
     * Scratch corners reused by zoomLevelForBoundingBox.
     */
    private val topLeftGeo = GeoPoint()
    private val topRightGeo = GeoPoint()
    private val bottomLeftGeo = GeoPoint()
    private val bottomRightGeo = GeoPoint()

    /**
     * Left and top stay 0; onSizeChanged sets right and bottom to the view size. geoToScreenRaw
     * uses it for the wrap adjustment, and clipLineToView uses it for the both-ends-outside test.
     */
    private val viewRectF = RectF()
    /**
     * Rebuilt from the view size on every clipLineToView call.
     */
    private val viewRect = RectF()

    private val lineClipper = LineClipper()

    /**
     * Scratch intersection results for clipLineToView: A holds the first edge crossing and B the
     * second.
     */
    private val clipPointA = PointF2()
    private val clipPointB = PointF2()
    /**
     * Scratch endpoints of the view edge currently tested in findEdgeIntersection.
     */
    private val edgeStart = PointF2()
    private val edgeEnd = PointF2()

    /**
     * Border inset read from resources; it defines visibleBounds.
     */
    private val paddingPx: Int

    /**
     * Delivers the delayed long-click message. Touch handling removes the message on up, on moves
     * beyond the slop and during scale gestures, so it only fires for a press that stays still.
     */
    private val handler: Handler

    /**
     * Runs before initialize: it sets a default background, reads the padding and builds the
     * handler. Handler() binds to the Looper of the constructing thread.
     */
    init {
        setBackgroundResource(R.drawable.map_bg)

        val resources = ctx.resources
        paddingPx = resources.getDimensionPixelSize(R.dimen.map_container_border)
        resources.getDimensionPixelSize(R.dimen.zoom_label_margin)
        resources.getDimension(R.dimen.zoom_label_font_size)

        handler = object : Handler() {

            override fun handleMessage(msg: Message) {
                // Reaches the callback only if no removeMessages call cancelled the message first.
                // It reports the down position stored in touchStartX/Y.
                if (msg.what == MESSAGE_WHAT_LONG_CLICK) {
                    callback?.onLongPress(touchStartX, touchStartY)
                }
            }
        }
    }

    /**
     * A null visibleBounds, before the first onSizeChanged, treats every point as inside.
     */
    private fun isInsideBounds(x: Int, y: Int): Boolean {
        val r = visibleBounds
        return r?.contains(x, y) ?: true
    }

    /**
     * @param z `true` if we are in a zoom operation (means zooming with fingers is running).
     */
    fun setInZoom(z: Boolean) {
        inZoom = z
    }

    /**
     * @return `true` if we are in middle of a multitouch zoom operation.
     */
    override fun isInZoom(): Boolean {
        return inZoom
    }

    fun getTapZoomEnabled(): Boolean {
        return tapZoomEnabled
    }

    /**
     * Enable|disable zooming by tapping the screen.
     */
    fun setTapZoomEnabled(enabled: Boolean) {
        this.tapZoomEnabled = enabled
    }

    /**
     * An identity matrix means the front buffer already matches the current center and zoom, with
     * no pending transform to bake in.
     */
    private fun isMatrixIdentity(): Boolean {
        synchronized(matrix) {
            val m = matrix
            return m.isIdentity
        }
    }

    /**
     * Sets the zoom level and let the map be zoomed at the given location.
     *
     * @param zoomScreenLocation If `null`, the current center of the map view is used.
     * @param showAnimation If set to `true` the zoom is shown as an animated scale of the current map.
     * @return `true` if the zoom level has changed.
     */
    private fun zoomToLevel(level: Int, zoomScreenLocation: PointF2?, showAnimation: Boolean): Boolean {
        var zoomScreenLocation = zoomScreenLocation
        var zoomGeoPoint: GeoPoint? = null
        // A focus point outside the drawn map area is ignored and returns false. That can only
        // happen below uniqueTileZoomLevel.
        if (zoomScreenLocation != null && !isPointInTileArea(zoomScreenLocation)) {
            return false
        }

        var realLevel = level

        // Clamped to the layer's range. For example, asking for 20 with a maximum of 18 zooms to
        // 18, and if the view is already at 18, nothing changes and the result is false.
        realLevel = Math.max(tiledMapLayer!!.minZoomLevel, Math.min(tiledMapLayer!!.maxZoomLevel, realLevel))

        val changed = realLevel != zoomLevel
        if (changed) {
            if (zoomScreenLocation == null) {
                /* center of the map is target */
                zoomScreenLocation = PointF2(pivotX, pivotY)
            } else {
                /* tap location is target - calculate geo-loc */
                zoomGeoPoint = screenToGeo(zoomScreenLocation.x, zoomScreenLocation.y, null)
            }

            // Each level doubles the scale: a difference of +2 gives 4, and -1 gives 0.5.
            val levelDiff = realLevel - zoomLevel
            val scale: Float
            if (levelDiff >= 0) {
                scale = (1 shl levelDiff).toFloat()
            } else {
                scale = 1f / (1 shl -levelDiff).toFloat()
            }

            // Without animation, the old buffer is scaled around the focus and shifted so the
            // focus lands on the pivot. The stretched image stays visible until new tiles are
            // painted over it.
            if (!showAnimation) {
                if (matrixZoomEnabled) {
                    postScaleMatrix(scale, scale, zoomScreenLocation.x, zoomScreenLocation.y)
                    postTranslateMatrix(pivotX - zoomScreenLocation.x, pivotY - zoomScreenLocation.y)
                } else {
                    frontBitmap!!.eraseColor(0xffeeeeee.toInt())
                }

                // The focus point becomes the new center, matching the translation applied above.
                // When zooming at the pivot, the center stays the same.
                if (zoomGeoPoint != null) {
                    // change the current center...
                    centerLatitude = zoomGeoPoint.latitude
                    centerLongitude = zoomGeoPoint.longitude
                }

                zoomLevel = realLevel

                // Runs after zoomLevel is updated, so the tile range and the tile keys use the new
                // level. Drawing the first tile bakes the scaled matrix into the buffer.
                updateTiles()

                this.postInvalidate()
                callback?.onZoomLevelChanged(realLevel)

            } else {
                // Bakes any pending pan or zoom transform into the front buffer, which resets the
                // matrix so the animation starts from the displayed image.
                if (!isMatrixIdentity()) {
                    swapBuffers()
                }

                /* calculate target zoom level in advance */
                synchronized(this) {
                    // zoomLevel takes the target value before the animation, so tiles that arrive
                    // meanwhile are keyed to the new level. drawTileIfCurrent still rejects them
                    // while animating is true.
                    zoomLevel = zoomLevel + levelDiff
                }
                // When the center was the focus, its geo point is computed here, after zoomLevel
                // already holds the target level.
                if (zoomGeoPoint == null)
                    zoomGeoPoint = screenToGeo(zoomScreenLocation.x, zoomScreenLocation.y, null)

                // Maps the focus back through the inverse base scale so the animation works in
                // buffer coordinates. When baseScale is 1 this does nothing.
                applyBaseScaleInverse(zoomScreenLocation)
                animateZoom(1f, scale, zoomScreenLocation, zoomGeoPoint)
            }
        }

        return changed
    }

    /**
     * Draws the front buffer with the current view matrix into the back buffer, resets the
     * matrix and swaps both buffers.
     */
    @Synchronized
    private fun swapBuffers() {
        // Clears the back buffer, paints the front buffer into it through the current matrix, and
        // makes it the new front. The transform is thereby baked into pixels. Requires both
        // buffers and tileCanvas to exist.
        val tmp = backBitmap!!
        tmp.eraseColor(0xffeeeeee.toInt())

        // tileCanvas is pointed at the old back buffer here; after the swap that buffer is the
        // front, so tile drawing continues into the displayed image.
        tileCanvas!!.setBitmap(backBitmap)
        tileCanvas!!.drawBitmap(frontBitmap!!, matrix, null)
        // The reset must go together with the swap; otherwise onDraw would apply the same
        // transform to pixels that already contain it.
        matrix.reset()

        val front = frontBitmap
        frontBitmap = backBitmap
        backBitmap = front
    }

    /**
     * Zooms to the next zoom level and keeps the geo-location under the given screen point.
     *
     * @param zoomStart The target pivot screen position.
     * @return `true` if the zoom level has changed.
     */
    fun zoomInAt(zoomStart: PointF2?): Boolean {
        // showZoomAnimation decides between the animated path and the immediate matrix path.
        return zoomToLevel(zoomLevel + 1, zoomStart, this.showZoomAnimation)
    }

    /**
     * Zooms to the previous zoom level and keeps the geo-location under the given screen point.
     *
     * @param zoomStart The target pivot screen position.
     * @return `true` if the zoom level has changed.
     */
    fun zoomOutAt(zoomStart: PointF2?): Boolean {
        return zoomToLevel(zoomLevel - 1, zoomStart, this.showZoomAnimation)
    }

    override fun zoomTo(level: Int): Boolean {
        // Never animates and always zooms around the view center.
        return zoomToLevel(level, null, false)
    }

    /**
     * Returns the highest zoom level at which the view covers the given extent, or -1.
     */
    fun zoomLevelForScale(widthInMeters: Float, heightInMeters: Float): Int {
        // Scans from the layer's maximum level down to 1 and returns the first, most detailed
        // level at which the view's extent in meters exceeds both requested sizes. Level 0 is
        // never tested, so the result is -1 when even level 1 is too small.
        val mapTileWidth = viewWidth
        val mapTileHeight = viewHeight
        var result = -1

        for (i in tiledMapLayer!!.maxZoomLevel downTo 1) {
            // Uses the current base scale and the current center latitude, so the answer depends
            // on where the map is centered.
            val metersPerPixel = metersPerPixelAt(i, baseScale)
            if (mapTileWidth * metersPerPixel > widthInMeters && metersPerPixel * mapTileHeight > heightInMeters) {
                result = i
                break
            }
        }
        return result
    }

    override fun getBaseScale(): Float {
        return baseScale
    }

    fun setBaseScale(scale: Float) {
        // Ignored while scaling is disabled. onSizeChanged enables scaling, so calls made before
        // the first layout are dropped.
        if (!isScalingEnabled()) return
        baseScale = scale
    }

    override fun getUniqueTileZoomLevel(): Int {
        return uniqueTileZoomLevel
    }

    override fun getTiledMapLayer(): TiledMapLayer? {
        return tiledMapLayer
    }

    override fun getTiledOverlay(): TiledMapLayer? {
        return tiledOverlay
    }

    override fun addOverlay(overlay: MapOverlay) {
        addOverlayAt(overlay, null)
    }

    /**
     * With a position hint, the overlay is recorded for that hint and appended. Without a hint, it
     * is inserted just before the overlay registered as TOPMOST, which keeps that one drawn last.
     * Other hints do not affect placement.
     */
    override fun addOverlayAt(overlay: MapOverlay, position: MapView.OverlayLayer?) {
        synchronized(mapOverlays) {
            var index = Int.MAX_VALUE
            if (position != null) {
                poshint2overlay[position] = overlay
            } else if (!poshint2overlay.isEmpty()) {
                val entrySet = poshint2overlay.entries
                for ((key, value) in entrySet) {
                    when (key) {
                        MapView.OverlayLayer.TOPMOST -> {
                            val pos = mapOverlays.indexOf(value)
                            if (pos < index) {
                                index = pos
                            }
                        }

                        else -> {
                        }
                    }
                }
            }
            // An index of -1 means the TOPMOST overlay is no longer in the list; in that case, as
            // with no TOPMOST entry, the new overlay is appended.
            if (index < 0 || index == Int.MAX_VALUE)
                mapOverlays.add(overlay)
            else
                mapOverlays.add(index, overlay)
        }
    }

    override fun addViewOverlay(overlay: MapOverlay) {
        synchronized(viewOverlays) {
            viewOverlays.add(overlay)
        }
    }

    /**
     * Searches mapOverlays first, then viewOverlays. Returns false if neither contains the
     * overlay. poshint2overlay entries are left as they are.
     */
    override fun removeOverlay(overlay: MapOverlay): Boolean {
        val list = if (mapOverlays.contains(overlay)) {
            mapOverlays
        } else viewOverlays
        return list.remove(overlay)
    }

    /**
     * Read-only views backed by the live lists, so they reflect later adds and removes.
     */
    override fun getMapOverlays(): List<MapOverlay> {
        return Collections.unmodifiableList(mapOverlays)
    }

    override fun getViewOverlays(): List<MapOverlay> {
        return Collections.unmodifiableList(viewOverlays)
    }

    override fun cancelTileRequests() {
        tileLoader?.cancelRequests()
    }

    override fun redraw() {
        updateTiles()
    }

    /**
     * Shifts the buffer matrix by the pixel distance between the old and new centers at the
     * current zoom, so the existing pixels move with the map. For example, a new center 300
     * projected pixels further east translates the matrix by -300. updateTiles then repaints for
     * the new center.
     */
    override fun moveCenterTo(lat: Double, lon: Double) {
        synchronized(this) {
            postTranslateMatrix(
                    (tileProjection.lonToPixelX(centerLongitude, zoomLevel, tileSize) - tileProjection.lonToPixelX(lon, zoomLevel, tileSize)).toFloat(),
                    (tileProjection.latToPixelY(centerLatitude, zoomLevel, tileSize) - tileProjection.latToPixelY(lat, zoomLevel, tileSize)).toFloat())
            centerLatitude = lat
            centerLongitude = lon
        }
        updateTiles()
    }

    fun setMapCenter(loc: Location) {
        moveCenterTo(loc.latitude, loc.longitude)
    }

    override fun setMapCenter(aCenter: GeoPoint) {
        moveCenterTo(aCenter.latitude, aCenter.longitude)
    }

    /**
     * Applies the base scale, so the result is in displayed screen pixels.
     */
    override fun locationToScreen(loc: Location, reuse: PointF2): PointF2? {
        return geoToScreen(loc.latitude, loc.longitude, reuse, true)
    }

    /**
     * Reports the view's frame in its parent's coordinates, so left and top are not necessarily 0.
     */
    override fun getViewBounds(reuse: Rect) {
        reuse.set(left, top, right, bottom)
    }

    fun initialize(ctx: Context, sdCardCacheRoot: File, tcInfo: TiledMapLayer, callback: TileMapViewCallback,
                   backgroundDrawable: Drawable?, centerLatitude: Double, centerLongitude: Double, zoomLevel: Int) {
        // Inside a layout editor nothing is set up, so onDraw and updateTiles stay inert.
        if (isInEditMode) return

        this.fileRoot = sdCardCacheRoot
        this.tiledMapLayer = tcInfo
        this.callback = callback

        try {
            // The .nomedia marker is created once in the tile root so the platform's media scanner
            // skips it. An IOException is only logged, and initialization continues.
            val noMedia = File(getFileRoot(), ".nomedia")
            if (!noMedia.exists()) {
                noMedia.createNewFile()
            }
        } catch (e: IOException) {
            Logger.logException(e)
        }

        this.cacheDir = ctx.cacheDir

        matrix.reset()

        if (backgroundDrawable != null) {
            setBackgroundDrawable(backgroundDrawable)
        } else {
            setBackgroundResource(R.drawable.map_bg)
        }

        scaleMatrix.reset()
        inverseMatrix.reset()

        setWillNotDraw(false)

        this.centerLatitude = centerLatitude
        this.centerLongitude = centerLongitude
        this.zoomLevel = zoomLevel

        // Must be set before recreateTileBuffers, which returns early otherwise. If the view
        // already has a size, the buffers and the loader are created right here; otherwise the
        // first onSizeChanged creates them.
        initialized = true

        recreateTileBuffers()

        gestureDetector = GestureDetector(ctx, TapListener()).apply {
            setIsLongpressEnabled(false)
        }
        val configuration = ViewConfiguration.get(ctx)
        val scaledTouchSlop = configuration.scaledTouchSlop
        // Squared once here for the cheap comparison in onTouchEvent.
        touchSlopSquared = scaledTouchSlop * scaledTouchSlop
    }

    fun getFileRoot(): File? {
        return fileRoot
    }

    fun getDrawingSpeed(): Long {
        return drawingSpeed
    }

    /**
     * Calculate how much meters are in one pixel (x axis) at the given zoom level and scale.
     */
    private fun metersPerPixelAt(zoomLevel: Int, scale: Float): Double {
        // Multiplies a constant by the cosine of the center latitude and divides by the map width
        // in pixels at that level (tileSize shifted left by zoomLevel, computed in Long) times the
        // scale. Each extra zoom level halves the result, and so does doubling the scale.
        return Math.cos(centerLatitude * 0.017453292519943295) * 4.007501668557849E07 / ((tileSize.toLong() shl zoomLevel) * scale)
    }

    private fun tileCountAt(zoomLevel: Int): Int {
        // Tiles per axis, 2^zoomLevel: 1 at level 0 and 4 at level 2.
        return Math.pow(2.0, zoomLevel.toDouble()).toInt()
    }

    /**
     * Clamps the latitude to a min|max value that this projection can project.
     */
    private fun clampLatitude(lat: Double): Double {
        // Example: -90 becomes -85, 86 becomes 85, and 40 is returned unchanged.
        var retLat = lat
        if (retLat < -85.0) {
            retLat = -85.0
        } else if (lat > 85.0) {
            retLat = 85.0
        }

        return retLat
    }

    /**
     * Recalculate the base values to determine which tiles has to be shown and
     * draws the tiles that are already available.
     */
    private fun updateTiles() {
        // Does nothing until the view is initialized, drawing is enabled, the view is attached, it
        // has a width and the tile size is non-zero.
        if (!initialized || !doDraw || !attached || viewWidth == 0 || tileSize == 0)
            return

        synchronized(this) {
            /* map-center in scaled coordinates */
            val centerScreenLocationX = tileProjection.lonToPixelX(centerLongitude, zoomLevel, tileSize) - pivotX
            val centerScreenLocationY = tileProjection.latToPixelY(centerLatitude, zoomLevel, tileSize) - pivotY

            /* left|top is in scaled map coordinate system */
            offsetX = centerScreenLocationX
            offsetY = centerScreenLocationY

            // At or above uniqueTileZoomLevel, indices come straight from pixel division and are
            // not limited here. Min uses -ceil(-v), which equals floor(v), so -100/256 gives -1.
            // Max truncates toward zero: offsetX 760, width 480 and tileSize 256 give tiles 2 to
            // 4. Below that level, the projection converts pixels to tiles.
            if (zoomLevel >= uniqueTileZoomLevel) {
                minTileX = -Math.ceil(-offsetX / tileSize).toLong()
                minTileY = -Math.ceil(-offsetY / tileSize).toLong()
                maxTileX = ((offsetX + viewWidth) / tileSize).toLong()
                maxTileY = ((offsetY + viewHeight) / tileSize).toLong()
            } else {
                minTileX = tileProjection.pixelXToTileX(offsetX, zoomLevel, tileSize)
                minTileY = tileProjection.pixelYToTileY(offsetY, zoomLevel, tileSize)
                maxTileX = tileProjection.pixelXToTileX(offsetX + viewWidth, zoomLevel, tileSize)
                maxTileY = tileProjection.pixelYToTileY(offsetY + viewHeight, zoomLevel, tileSize)
            }

            val tilesToDraw = ArrayList<MapTile>()

            // Tile under the pivot. The loader and the comparator use it to decide what goes
            // first.
            val screenCenterTileX = tileProjection.pixelXToTileX(offsetX + pivotX, zoomLevel, tileSize)
            val screenCenterTileY = tileProjection.pixelYToTileY(offsetY + pivotY, zoomLevel, tileSize)
            tileLoader?.setCenterTile(screenCenterTileX, screenCenterTileY, zoomLevel)

            // Enumerates the inclusive rectangle starting at the bottom-right. The order does not
            // matter here because the list is sorted below.
            currentTileY = maxTileY
            while (currentTileY >= minTileY) {
                currentTileX = maxTileX
                while (currentTileX >= minTileX) {
                    tilesToDraw.add(MapTile(tiledMapLayer!!, currentTileX, currentTileY, zoomLevel))
                    currentTileX--
                }
                currentTileY--
            }

            /*
             * Cancel pending requests because we must have new requests
             */
            tileLoader!!.cancelPendingRequests()
            tileComparator.setCenterTileX(screenCenterTileX)
            tileComparator.setCenterTileY(screenCenterTileY)
            // Sorted before fetching, so bitmaps the loader can supply now are drawn center-first.
            Collections.sort(tilesToDraw, tileComparator)

            for (tile in tilesToDraw) {
                // Tiles without a bitmap are skipped here; onTileMessage draws tiles once the
                // loader reports them.
                val bmp = tileLoader?.getTileBitmap(context.applicationContext, tile)
                if (bmp != null) {
                    drawTileIfCurrent(tile, bmp)
                }
            }
        }
    }

    /**
     * @return The inverse from [.scaleMatrix]
     */
    private val scaleMatrixInverse: Matrix
        get() {
            // Recomputes the inverse on every access into the shared inverseMatrix, so the result
            // must be used before the next access.
            scaleMatrix.invert(inverseMatrix)
            return inverseMatrix
        }

    private fun recreateTileBuffers() {
        if (!initialized || viewWidth <= 0 || viewHeight <= 0) return

        // Finds the first level whose full map width (2^i tiles) exceeds the longer view side;
        // integer division makes the quotient 0 exactly then. For example, with a 1080 px side and
        // 256 px tiles, level 2 gives 1080/1024 = 1 and level 3 gives 1080/2048 = 0, so the value
        // becomes 3. If no level below the maximum qualifies, the previous value is kept.
        val viewMax = Math.max(viewWidth, viewHeight)
        for (i in 0 until tiledMapLayer!!.maxZoomLevel) {
            if (viewMax / (tileCountAt(i) * tileSize) < 1) {
                uniqueTileZoomLevel = i
                break
            }
        }

        // Loader capacity: (tiles across + 2) × (tiles down + 2). For example, 1080×1920 with 256
        // px tiles gives (4+2)×(7+2) = 54.
        val totalTiles = ((Math.floor((viewWidth / tileSize).toDouble()) + 2) * (Math.floor((viewHeight / tileSize).toDouble()) + 2)).toInt()

        // The old loader is cleared and shut down before the new one replaces it, so every resize
        // starts with an empty loader.
        tileLoader?.clearCache()
        tileLoader?.shutdown()

        val builder = TileLoader.Builder(context, totalTiles, getFileRoot()!!, cacheDir!!, this)

        val loader = TileLoader(builder)
        loader.setOffline(offline)
        tileLoader = loader

        // RGB_565 has no alpha channel, so the buffers are filled with an opaque color instead of
        // being cleared to transparent. onSizeChanged has already recycled the previous pair.
        frontBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565)
        backBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565)

        frontBitmap!!.eraseColor(0xffeeeeee.toInt())
        // tileCanvas starts on the new front buffer. updateTiles then draws whatever tiles the new
        // loader can supply immediately.
        tileCanvas = Canvas(frontBitmap!!)
        updateTiles()

        if (!initialLayoutNotified) {
            callback?.onMapViewAttached(this)
            initialLayoutNotified = true
        }
    }

    /**
     * Undoes the base scale first, then converts using the current center and zoom. A pending pan
     * or zoom matrix is not undone. Returns null before the view has a size.
     */
    override fun screenToGeo(screenX: Float, screenY: Float, reuse: GeoPoint?): GeoPoint? {
        pointBuffer[0] = screenX
        pointBuffer[1] = screenY
        mapPointsInverse(pointBuffer)
        return screenToGeoRaw(pointBuffer[0], pointBuffer[1], reuse)
    }

    /**
     * Adds the screen point to the top-left projected pixel and unprojects it, so the pivot maps
     * back to exactly the center. reuse is filled and returned; a new GeoPoint is created only
     * when it is null.
     */
    private fun screenToGeoRaw(screenX: Float, screenY: Float, reuse: GeoPoint?): GeoPoint? {
        if (viewWidth <= 0 || viewHeight <= 0)
            return null

        val retP = reuse ?: GeoPoint()

        /* map-center in scaled coordinates */
        val centerScreenLocationX = tileProjection.lonToPixelX(centerLongitude, zoomLevel, tileSize) - pivotX
        val centerScreenLocationY = tileProjection.latToPixelY(centerLatitude, zoomLevel, tileSize) - pivotY

        val lat = tileProjection.pixelYToLat(centerScreenLocationY + screenY, zoomLevel, tileSize)
        val lon = tileProjection.pixelXToLon(centerScreenLocationX + screenX, zoomLevel, tileSize)
        retP.setLatLon(lat, lon)
        return retP
    }

    override fun geoPointToScreen(gPoint: GeoPoint, reuse: PointF2): PointF2? {
        return geoToScreen(gPoint.latitude, gPoint.longitude, reuse, true)
    }

    /**
     * Converts the location to its equivalent point in the projected pixel system for a
     * given zoom level and assigns those values to the given `reuse` point.
     *
     * @param doMapMatrX If `true`, the base scale is applied to the result.
     */
    override fun geoToScreen(lat: Double, lon: Double, reuse: PointF2, doMapMatrX: Boolean): PointF2? {
        var retPV = geoToScreenRaw(lat, lon, reuse)
        if (doMapMatrX) {
            retPV = mapPointsForward(retPV)
        }
        return retPV
    }

    /**
     * If the given geo position is outside the visible area, the point is moved by the width of
     * the whole map at the current zoom level if that brings it closer to the visible area.
     */
    private fun geoToScreenRaw(lat: Double, lon: Double, reuse: PointF2?): PointF2? {
        // Projects the point relative to the view's top-left, then tries a single shift by one
        // full map width toward the view. For example, at zoom 2 with 256 px tiles, x -900 becomes
        // 124, because 124 lies closer to the left edge at 0 than -900 does.
        if (viewWidth <= 0 || viewHeight <= 0)
            return null

        val retPV = reuse ?: PointF2()

        val centerScreenLocationX = tileProjection.lonToPixelX(centerLongitude, zoomLevel, tileSize) - pivotX
        val centerScreenLocationY = tileProjection.latToPixelY(centerLatitude, zoomLevel, tileSize) - pivotY

        retPV.x = (tileProjection.lonToPixelX(lon, zoomLevel, tileSize) - centerScreenLocationX).toFloat()
        retPV.y = (tileProjection.latToPixelY(lat, zoomLevel, tileSize) - centerScreenLocationY).toFloat()

        if (retPV.x < viewRectF.left) {
            val x = (tileCountAt(zoomLevel) * tileSize).toDouble()

            val dist = Math.abs(retPV.x - viewRectF.left).toDouble()

            val testX = retPV.x + x
            val tDist = Math.abs(testX - viewRectF.left)
            if (tDist < dist) {
                retPV.x = testX.toFloat()
            }
        } else if (retPV.x > viewRectF.right) {
            val x = (tileCountAt(zoomLevel) * tileSize).toDouble()

            val dist = Math.abs(retPV.x - viewRectF.right).toDouble()

            val testX = retPV.x - x
            val tDist = Math.abs(testX - viewRectF.right)
            if (tDist < dist) {
                retPV.x = testX.toFloat()
            }
        }

        return retPV
    }

    /**
     * Checks if the given point is within the boundary of the displayable
     * tile area ([.getUniqueTileZoomLevel]).
     *
     * @return `false` if the point is outside of the tile area.
     */
    private fun isPointInTileArea(screenPoint: PointF2): Boolean {
        // The map covers the screen from -offsetX to -offsetX + map size. For example, at zoom 1
        // (a 512 px map) with offsetX -100, it spans x 100 to 612.
        if (zoomLevel < uniqueTileZoomLevel) {
            val tileCountX = tileCountAt(zoomLevel)
            val mapSize = tileSize * tileCountX

            val l = Math.floor(-offsetX).toFloat()
            val t = Math.floor(-offsetY).toFloat()
            val r = l + mapSize.toFloat()
            val b = mapSize.toFloat() + t

            return RectF(l, t, r, b).contains(screenPoint.x, screenPoint.y)
        }
        return true
    }

    /**
     * Both bounds are inclusive.
     */
    private fun isTileZoomInRange(tiledLayer: TiledMapLayer, tile: MapTile): Boolean {
        return tiledLayer.minZoomLevel <= tile.zoomLevel && tiledLayer.maxZoomLevel >= tile.zoomLevel
    }

    /**
     * If the map view is scaled, we need to modify the given [PointF2] instance.
     *
     * @param p The [PointF2] instance in modified screen coordinates.
     */
    private fun applyBaseScaleInverse(p: PointF2) {
        // The result is written back into p. When baseScale is 1, p is left unchanged.
        if (baseScale != 1.0f) {
            pointBuffer[0] = p.x
            pointBuffer[1] = p.y
            mapPointsInverse(pointBuffer)
            p.x = pointBuffer[0]
            p.y = pointBuffer[1]
        }
    }

    /**
     * Callers pass pointBuffer, and pointBuffer is what gets mapped in place through the inverse
     * of scaleMatrix.
     */
    private fun mapPointsInverse(p: FloatArray) {
        if (baseScale != 1.0f) {
            scaleMatrixInverse.mapPoints(pointBuffer)
        }
    }

    /**
     * Maps in place through scaleMatrix and returns the same instance. A null point is returned as
     * null.
     */
    private fun mapPointsForward(p: PointF2?): PointF2? {
        if (baseScale != 1.0f && p != null) {
            pointBuffer[0] = p.x
            pointBuffer[1] = p.y
            scaleMatrix.mapPoints(pointBuffer)
            p.x = pointBuffer[0]
            p.y = pointBuffer[1]
        }
        return p
    }

    /**
     * Matrix changes lock on the matrix itself, the same lock onDraw holds while blitting the
     * buffer.
     */
    private fun postScaleMatrix(scalePX: Float, scalePY: Float, pivotPX: Float, pivotPY: Float) {
        synchronized(matrix) {
            val m = matrix
            m.postScale(scalePX, scalePY, pivotPX, pivotPY)
        }
    }

    private fun postTranslateMatrix(xPX: Float, yPX: Float) {
        synchronized(matrix) {
            val m = matrix
            m.postTranslate(xPX, yPX)
        }
    }

    @Synchronized
    private fun moveCenterBy(xPX: Float, yPX: Float) {
        // Moving the content by +xPX moves the center by -xPX in projected pixels. The new
        // longitude goes through GeoProjection.normalizeLongitude, and the latitude is clamped to
        // ±85.
        val gX = tileProjection.lonToPixelX(centerLongitude, zoomLevel, tileSize) - xPX
        centerLongitude = GeoProjection.normalizeLongitude(tileProjection.pixelXToLon(gX, zoomLevel, tileSize))

        val gY = tileProjection.latToPixelY(centerLatitude, zoomLevel, tileSize) - yPX
        centerLatitude = clampLatitude(tileProjection.pixelYToLat(gY, zoomLevel, tileSize))
    }

    /**
     * Draws the given tile to the front buffer.
     * @return `true` if the tile belongs to the current zoom level and is (nearly) visible.
     */
    @Synchronized
    private fun drawTileIfCurrent(tile: MapTile, bitmap: Bitmap?): Boolean {
        // Rejected while animating, so tiles do not paint over the buffer that is being scaled;
        // onAnimationEnd runs updateTiles again afterwards.
        if (bitmap == null || bitmap.isRecycled || !attached || animating) return false

        // A tile from another zoom level is dropped because its position belongs to a different
        // pixel grid.
        if (tile.zoomLevel != zoomLevel) {
            return false
        }
        // Tile origin in projected pixels: tile (3, 2) with 256 px tiles starts at (768, 512).
        val left = tile.x * tileSize
        val top = tile.y * tileSize

        /*
         * We allow some over-draw so panning is not so sketchy
         */
        if (offsetX - left > tileSize || offsetX + viewWidth < left) {
            // Rejects tiles that start more than one tile left of the view or beyond its right
            // edge. Tiles partly off-screen are still drawn.
            return false
        }
        if (offsetY - top > tileSize || offsetY + viewHeight < top) {
            // Applies the same one-tile margin vertically.
            return false
        }

        // Before a fresh tile is painted, any pending pan or zoom transform is baked in, using the
        // same steps as swapBuffers. That lets the tile be placed at its plain offset position.
        if (!isMatrixIdentity()) {
            backBitmap!!.eraseColor(0xffeeeeee.toInt())
            tileCanvas!!.setBitmap(backBitmap)
            synchronized(matrix) {
                tileCanvas!!.drawBitmap(frontBitmap!!, matrix, null)
                matrix.reset()
            }
            val tmp = frontBitmap
            frontBitmap = backBitmap
            backBitmap = tmp
        }

        // Position in the untransformed buffer: for example, a tile left of 768 with offsetX 760
        // is drawn at x 8.
        val fLeft = (left - offsetX).toFloat()
        val fTop = (top - offsetY).toFloat()

        // draw the tile to the in memory bitmap
        tileCanvas!!.drawBitmap(bitmap, fLeft, fTop, null)

        val tiledOverlay = this.tiledOverlay
        // Overlay tiles are drawn on top only for base tiles that are not error tiles and lie
        // within the overlay's zoom range, and only when the loader already has the overlay
        // bitmap.
        if (tiledOverlay != null && !tile.isErrorTile() && isTileZoomInRange(tiledOverlay, tile)) {
            val overlayMapTile = MapTile(tiledOverlay, tile.x, tile.y, tile.zoomLevel)
            val overlayBmp = tileLoader?.getTileBitmap(context.applicationContext, overlayMapTile)
            if (overlayBmp != null) {
                tileCanvas!!.drawBitmap(overlayBmp, fLeft, fTop, null)
            }
        }
        return true
    }

    /**
     * setScale replaces the whole matrix with a pure scale about the point, discarding any pan.
     * inZoom is set while the scale differs from 1.
     */
    private fun applyZoomScale(zoomScale: Float, zoomScreenPoint: PointF2?) {
        val pivotPoint = zoomScreenPoint ?: PointF2(pivotX, pivotY)

        val zooming: Boolean
        synchronized(matrix) {
            matrix.setScale(zoomScale, zoomScale, pivotPoint.x, pivotPoint.y)
            zooming = zoomScale != 1f
        }
        setInZoom(zooming)
    }

    /**
     * The target matrix is the current one, scaled around the focus and shifted so the focus lands
     * on the pivot. MatrixInterpolator blends from the current matrix to the target over
     * ANIMATION_MS.
     */
    private fun animateZoom(start: Float, target: Float, zoomScreenLocation: PointF2, zoomGeoPoint: GeoPoint?) {
        val xDiff = pivotX - zoomScreenLocation.x
        val yDiff = pivotY - zoomScreenLocation.y

        val va = ValueAnimator.ofFloat(0f, 1f)

        if (zoomTargetMatrix == null) {
            zoomTargetMatrix = Matrix()
        }

        synchronized(matrix) {
            zoomTargetMatrix!!.set(matrix)
        }
        zoomTargetMatrix!!.postScale(target, target, zoomScreenLocation.x, zoomScreenLocation.y)
        zoomTargetMatrix!!.postTranslate(xDiff, yDiff)

        if (matrixAnimator == null) {
            matrixAnimator = MatrixInterpolator()
        }
        matrixAnimator!!.computeDeltas(matrix, zoomTargetMatrix!!)

        va.duration = ANIMATION_MS.toLong()
        va.interpolator = AccelerateDecelerateInterpolator()
        va.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                animating = true
            }

            // The center is only updated at the end, so tiles for the new level are fetched for
            // the final position.
            override fun onAnimationEnd(animation: Animator) {
                if (zoomGeoPoint != null) {
                    // change the current center...
                    centerLatitude = zoomGeoPoint.latitude
                    centerLongitude = zoomGeoPoint.longitude
                }
                animating = false
                updateTiles()
                invalidate()
                callback?.onZoomLevelChanged(zoomLevel)
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        // Every frame overwrites the whole matrix with the interpolated values and invalidates the
        // view.
        va.addUpdateListener { animation ->
            val factor = animation.animatedValue as Float
            matrixAnimator!!.interpolate(factor, matrixValues)

            synchronized(matrix) {
                matrix.setValues(matrixValues)
                invalidate()
            }
        }
        va.start()
    }

    /**
     * Finds the view edge (8 = top, 4 = bottom, 1 = left, 2 = right) crossed by the given segment,
     * skipping the edge `skipEdge`. The intersection point is stored in `result`.
     * @return the edge found or -1.
     */
    private fun findEdgeIntersection(skipEdge: Int, p0: PointF2, p1: PointF2, result: PointF2): Int {
        // Edges are tried in a fixed order: top, bottom, left, right. The first hit is returned,
        // so when a segment crosses two edges, the earlier one wins; passing it as skipEdge finds
        // the other. A skipEdge of 0 or -1 skips nothing.
        if (skipEdge != 8) {
            edgeStart.setXY(0f, 0f)
            edgeEnd.setXY(viewWidth.toFloat(), 0f)
            if (lineClipper.intersection(edgeStart, edgeEnd, p0, p1, false, result)) {
                return 8
            }
        }
        if (skipEdge != 4) {
            edgeStart.setXY(0f, viewHeight.toFloat())
            edgeEnd.setXY(viewWidth.toFloat(), viewHeight.toFloat())
            if (lineClipper.intersection(edgeStart, edgeEnd, p0, p1, false, result)) {
                return 4
            }
        }
        if (skipEdge != 1) {
            edgeStart.setXY(0f, 0f)
            edgeEnd.setXY(0f, viewHeight.toFloat())
            if (lineClipper.intersection(edgeStart, edgeEnd, p0, p1, false, result)) {
                return 1
            }
        }
        if (skipEdge != 2) {
            edgeStart.setXY(viewWidth.toFloat(), 0f)
            edgeEnd.setXY(viewWidth.toFloat(), viewHeight.toFloat())
            if (lineClipper.intersection(edgeStart, edgeEnd, p0, p1, false, result)) {
                return 2
            }
        }
        return -1
    }

    /**
     * Projects the line between both geo positions to the screen and clips it to the view bounds.
     * @param keepOrder If `true`, `reuse0` gets the clip point nearer to the start of the line.
     * @return `false` if the line does not cross the view.
     */
    override fun clipLineToView(lat0: Double, lon0: Double, lat1: Double, lon1: Double, reuse0: PointF2,
                                reuse1: PointF2, keepOrder: Boolean): Boolean {
        // Both ends are projected with the base scale straight into reuse0 and reuse1. If both lie
        // inside the view, they are kept as they are.
        mapPointsForward(geoToScreenRaw(lat0, lon0, reuse0))
        mapPointsForward(geoToScreenRaw(lat1, lon1, reuse1))
        viewRect.set(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val outside0 = !viewRect.contains(reuse0.x, reuse0.y)
        val outside1 = !viewRect.contains(reuse1.x, reuse1.y)
        if (!outside0 && !outside1) {
            return true
        }
        if (outside0 && !outside1) {
            // Exactly one end is outside, so the single edge crossing replaces that end.
            findEdgeIntersection(0, reuse0, reuse1, clipPointA)
            reuse0.setFromPoint(clipPointA)
            return true
        }
        if (!outside0 && outside1) {
            findEdgeIntersection(0, reuse0, reuse1, clipPointA)
            reuse1.setFromPoint(clipPointA)
            return true
        }
        // Both ends are outside, so the code continues only if the segment crosses viewRectF. The
        // first crossing goes to clipPointA, and a search that skips that edge finds the second in
        // clipPointB.
        if (outside0 && outside1 && lineClipper.intersectsRect(reuse0, reuse1, viewRectF)) {
            findEdgeIntersection(findEdgeIntersection(0, reuse0, reuse1, clipPointA), reuse0, reuse1, clipPointB)
            if (!keepOrder) {
                reuse0.setFromPoint(clipPointA)
                reuse1.setFromPoint(clipPointB)
                return true
            }
            val end: PointF2
            // With keepOrder, reuse0, which still holds the projected start, takes whichever
            // crossing is nearer to it. For example, a start at x -50 with crossings at 0 and 480
            // keeps 0 as the first point.
            if (lineClipper.distance(reuse0, clipPointA) > lineClipper.distance(reuse0, clipPointB)) {
                reuse0.setFromPoint(clipPointB)
                end = clipPointA
            } else {
                reuse0.setFromPoint(clipPointA)
                end = clipPointB
            }
            reuse1.setFromPoint(end)
            return true
        }
        // Both ends are outside and the segment never crosses the view.
        return false
    }

    override fun getMapBounds(reuse: BoundingBox): BoundingBox {
        // The corners are converted with screenToGeo, so the base scale is undone but a pending
        // pan or zoom matrix is not.
        screenToGeo(0f, 0f, boundsMin)
        screenToGeo(viewWidth.toFloat(), viewHeight.toFloat(), boundsMax)
        reuse.setBounds(boundsMin.latitude, boundsMax.longitude, boundsMax.latitude, boundsMin.longitude)
        return reuse
    }

    override fun getMapCenter(reuse: GeoPoint): GeoPoint {
        reuse.setLatLon(centerLatitude, centerLongitude)
        return reuse
    }

    /**
     * Uses the current zoom, base scale and center latitude.
     */
    override fun getMetersPerPixel(): Double {
        return metersPerPixelAt(zoomLevel, baseScale)
    }

    override fun getZoomLevel(): Int {
        return zoomLevel
    }

    override fun getZoomLevelAdjustedToESPGS3857(): Int {
        return zoomLevel
    }

    override fun getPendingRequestsCount(): Int {
        // Returns 0 until a loader exists.
        return if (tileLoader != null) tileLoader!!.getPendingRequestCount() else 0
    }

    override fun getMapRotation(): Float {
        return mapRotation
    }

    override fun getOverZoomFactor(): Float {
        return overZoomFactor
    }

    fun setOverZoomFactor(factor: Float) {
        overZoomFactor = factor
    }

    /**
     * Overrides View.getRotation and always reports 0.
     */
    override fun getRotation(): Float {
        return 0f
    }

    override fun clearTileCache() {
        tileLoader?.clearCache()
    }

    @Synchronized
    override fun releaseSnapshotResources() {
        // Clearing snapshotCanvas makes the next drawSnapshot rebuild the canvas, the matrix and
        // the half sizes for its bitmap.
        overlayPaint = null
        snapshotCanvas = null
        snapshotMatrix = null

        System.gc()
    }

    override fun refresh() {
        this.postInvalidate()
    }

    override fun isOffline(): Boolean {
        return offline
    }

    fun setOffline(offline: Boolean) {
        // Applies to the current loader now; recreateTileBuffers passes the stored flag to loaders
        // built later.
        tileLoader?.setOffline(offline)
        this.offline = offline
    }

    fun setShowZoomAnimation(show: Boolean) {
        showZoomAnimation = show
    }

    override fun setDoDraw(doDraw: Boolean) {
        // Re-enabling refreshes the tiles. Disabling only stops future updateTiles and onDraw
        // work.
        if (doDraw == this.doDraw) return
        this.doDraw = doDraw
        if (doDraw && initialized) {
            updateTiles()
        }
    }

    @Synchronized
    override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        // Cancels and clears the previous layer's work, adopts the new tile size and redraws. The
        // buffers and the loader are kept.
        if (this.tiledMapLayer != null) {
            tileLoader?.cancelRequests(false)
            tileLoader?.clearCache()
        }
        this.tiledMapLayer = tiledMapLayer
        tileSize = tiledMapLayer.tileSizePx
        updateTiles()
    }

    @Synchronized
    fun setTiledOverlay(overlay: TiledMapLayer?) {
        // Null removes the overlay, and an equal overlay is ignored. A different overlay is
        // accepted only when a base layer exists with the same tile size; otherwise
        // IllegalArgumentException is thrown.
        if (overlay == null) {
            this.tiledOverlay = null
            updateTiles()
            return
        }
        val current = this.tiledOverlay
        if (current != null && current == overlay) {
            return
        }
        val base = tiledMapLayer
        if (base != null && overlay.tileSizePx == base.tileSizePx) {
            this.tiledOverlay = overlay
            updateTiles()
            return
        }
        throw IllegalArgumentException("The tiled overlay must have the same tile size as the base layer!")
    }

    override fun onTileMessage(i: Int, tile: MapTile) {
        // Does nothing after detach or destroy. Codes other than 1 and 3 are ignored, as are tiles
        // from other zoom levels.
        if (!attached) return

        when (i) {
            3 -> if (tile.zoomLevel == zoomLevel) {
                // For code 3, getTileBitmap is called again for a current-level tile and its
                // result is discarded.
                tileLoader?.getTileBitmap(context.applicationContext, tile)
            }

            // the tile bitmap is available: draw it
            1 -> if (tile.zoomLevel == zoomLevel) {
                val tmpBitmap = tileLoader?.getTileBitmap(context.applicationContext, tile)

                // The view is invalidated only if the tile was actually drawn.
                if (drawTileIfCurrent(tile, tmpBitmap)) {
                    postInvalidate()
                }
            }

            else -> {
            }
        }
    }

    override fun zoomLevelForBoundingBox(bbox: BoundingBox): Int {
        // Width is the longer of the north and south edges, and height the longer of the west and
        // east edges, all measured with geoMath. For example, a box with an 8 km north edge and a
        // 9 km south edge counts as 9 km wide.
        bbox.getNorthWestPoint(topLeftGeo)
        bbox.getNorthEasPoint(topRightGeo)
        bbox.getSouthWestPoint(bottomLeftGeo)
        bbox.getSouthEastPoint(bottomRightGeo)
        val widthInMeters = Math.max(geoMath.distance(topLeftGeo, topRightGeo),
                geoMath.distance(bottomLeftGeo, bottomRightGeo))
        val heightInMeters = Math.max(geoMath.distance(topLeftGeo, bottomLeftGeo),
                geoMath.distance(topRightGeo, bottomRightGeo))

        return this.zoomLevelForScale(widthInMeters.toFloat(), heightInMeters.toFloat())
    }

    @Synchronized
    fun destroy() {
        // Marked detached first, so tile callbacks and updateTiles stop before the loader shuts
        // down and the buffers are recycled. Once frontBitmap is null, onDraw returns early.
        attached = false
        releaseResources()
        if (tileLoader != null) {
            tileLoader!!.cancelRequests()
            tileLoader!!.shutdown()
        }
        if (frontBitmap != null) {
            frontBitmap!!.recycle()
            frontBitmap = null
        }
        if (backBitmap != null) {
            backBitmap!!.recycle()
            backBitmap = null
        }
    }

    private fun releaseResources() {
    }

    override fun getHeading() = 0f

    fun setRotated(rotated: Boolean) {

    }

    fun isScalingEnabled(): Boolean {
        return scalingEnabled
    }

    override fun onDraw(canvas: Canvas) {
        if (isInEditMode) return

        // There is no buffer before the first sizing after initialize, or after destroy.
        if (!doDraw || !initialized || frontBitmap == null) {
            return
        }

        // The base scale is applied around the pivot only outside a pinch. During a pinch,
        // MatrixScaleListener has already folded baseScale into the matrix.
        if (isScalingEnabled()) {
            canvas.save()
            if (!isInZoom()) {
                canvas.scale(baseScale, baseScale, pivotX, pivotY)
            }
        }
        synchronized(matrix) {
            // The filtering paint is used only when the image is upscaled.
            canvas.drawBitmap(frontBitmap!!, matrix, if (baseScale > 1) bitmapPaint else null)
        }
        if (isScalingEnabled()) {
            // Captured while the base scale is in effect; this is the matrix that mapPointsForward
            // and scaleMatrixInverse use for conversions.
            canvas.getMatrix(scaleMatrix)
            canvas.restore()
        }

        // Skipped during a pinch or an animation, while the buffer shows a transformed image.
        if (!isInZoom() && !animating) {
            synchronized(mapOverlays) {
                val size = mapOverlays.size
                var i = 0

                while (i < size) {
                    mapOverlays[i].draw(canvas, this, MapOverlay.DrawTarget.MapView, null)
                    i++
                }
            }
        }

        /* and now all the view overlays */
        synchronized(viewOverlays) {
            val size = viewOverlays.size
            var i = 0
            while (i < size) {
                viewOverlays[i].draw(canvas, this, MapOverlay.DrawTarget.MapView, null)
                i++
            }
        }

        if (showScaleLabel) {
            // Drawn centered on the pivot, for example "1.5x".
            canvas.drawText("" + baseScale + "x", pivotX, pivotY, labelPaint)
        }
    }

    @Synchronized
    override fun onSizeChanged(width: Int, height: Int, oldw: Int, oldh: Int) {

        // Every size change resets all size-derived state. The old buffers are recycled here and
        // replaced in recreateTileBuffers, which does nothing before initialize; in that case
        // initialize creates them.
        viewWidth = width
        viewHeight = height

        pivotX = width / 2f
        pivotY = height / 2f

        viewRectF.right = width.toFloat()
        viewRectF.bottom = height.toFloat()

        var bRecyled = false

        if (frontBitmap != null) {
            frontBitmap!!.recycle()
            frontBitmap = null
            bRecyled = true
        }

        if (backBitmap != null) {
            backBitmap!!.recycle()
            backBitmap = null
            bRecyled = true
        }

        if (bRecyled) {
            System.gc()
        }

        // Scaling is switched on here, so the check that follows picks MatrixScaleListener.
        enableScaling()
        scaleDetector = if (isScalingEnabled()) {
            ScaleGestureDetector(context, MatrixScaleListener())
        } else {
            ScaleGestureDetector(context, ZoomListener())
        }

        // For example, 1080×1920 with 16 px padding gives Rect(16, 16, 1064, 1904).
        visibleBounds = Rect(paddingPx, paddingPx, viewWidth - paddingPx, viewHeight - paddingPx)

        recreateTileBuffers()
    }

    private fun enableScaling() {
        this.scalingEnabled = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.attached = true
    }

    override fun onDetachedFromWindow() {
        Logger.info(TileMapView2::class.java.name + ": onDetachedFromWindow()")
        this.attached = false
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Processing order: the callback may consume the event first. An active scale gesture
        // swallows it and cancels a pending long press. Then come tap detection, long-press
        // bookkeeping and finally PanHandler.
        if (callback?.onTouchMove(event) == true) return true

        scaleDetector!!.onTouchEvent(event)
        if (scaleDetector!!.isInProgress) {
            handler.removeMessages(MESSAGE_WHAT_LONG_CLICK)
            return true
        }

        // A tap the detector consumes returns here, before PanHandler sees the event.
        if (this.gestureDetector!!.onTouchEvent(event)) return true

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                handler.removeMessages(MESSAGE_WHAT_LONG_CLICK)
                // Only single-finger downs start the long-press timer. It is scheduled for down
                // time plus the tap and long-press timeouts; sendEmptyMessageAtTime uses the
                // uptime clock, the same clock as getDownTime.
                if (event.pointerCount == 1) {
                    touchStartX = event.x
                    lastTouchX = touchStartX
                    touchStartY = event.y
                    lastTouchY = touchStartY
                    // should we interpret this as a start of long click?
                    if (isInsideBounds(event.x.toInt(), event.y.toInt())) {
                        handler.sendEmptyMessageAtTime(MESSAGE_WHAT_LONG_CLICK, event.downTime + tapTimeout + longPressTimeout)
                    }
                }
            }
            MotionEvent.ACTION_UP -> // if it was a long click it has been handled, so remove the startup-message
                handler.removeMessages(MESSAGE_WHAT_LONG_CLICK)
            MotionEvent.ACTION_MOVE -> {
                // Measured from the down point. With a slop of 8 (64 squared), a move of (6, 6)
                // gives 72 and cancels the long press.
                val dX = (event.x - lastTouchX).toInt()
                val dY = (event.y - lastTouchY).toInt()

                /* if moving the finger was beyond the allowed slop threshold it can not be a long click */
                if (dX * dX + dY * dY > touchSlopSquared) {
                    handler.removeMessages(MESSAGE_WHAT_LONG_CLICK)
                }
            }
            else -> {
            }
        }

        val handled = panHandler.handleTouch(event)
        // onTouchEnd is reported after PanHandler has processed the up event.
        if (event.actionMasked == MotionEvent.ACTION_UP) callback?.onTouchEnd(event)

        return handled
    }

    private val panHandler = PanHandler()

    /**
     * Turns drags into map movement: each move shifts the buffer matrix and the center by the same
     * amount and refreshes tiles. Below uniqueTileZoomLevel, the total drag is limited.
     */
    private inner class PanHandler {
        private var consumed: Boolean = false
        private var locked: Boolean = false

        private var lastY: Float = 0.toFloat()
        private var lastX: Float = 0.toFloat()
        private var downY: Float = 0.toFloat()
        private var downX: Float = 0.toFloat()
        private var deltaY: Float = 0.toFloat()
        private var deltaX: Float = 0.toFloat()

        /* panning is limited to the map area if the whole map is smaller than the view */
        private var limitsEnabled: Boolean = false

        private var minDeltaX: Int = 0
        private var maxDeltaX: Int = 0
        private var minDeltaY: Int = 0
        private var maxDeltaY: Int = 0

        fun handleTouch(e: MotionEvent): Boolean {
            val x = e.x
            val y = e.y

            // Switches on the raw action, so secondary-pointer events, which carry a pointer
            // index, fall into the else branch.
            when (e.action) {
                MotionEvent.ACTION_UP -> {
                    // Returns consumed and resets it for the next gesture.
                    val ret = consumed
                    consumed = false
                    return ret
                }

                MotionEvent.ACTION_DOWN -> {
                    // Limits are fixed at touch down from the current offset. For example, zoom 1,
                    // tileSize 256, offsetX -100 and pivotX 240 give minDeltaX = -(512 + 100 -
                    // 240) = -372 and maxDeltaX = 140.
                    limitsEnabled = zoomLevel < uniqueTileZoomLevel
                    if (limitsEnabled) {
                        limitsEnabled = true
                        val tiles = tileCountAt(zoomLevel)
                        minDeltaX = -(tileSize * tiles - offsetX - pivotX).toInt()
                        maxDeltaX = (pivotX + offsetX).toInt()

                        maxDeltaY = (pivotY + offsetY).toInt()
                        minDeltaY = -(tiles * tileSize - offsetY - pivotY).toInt()
                    }
                    lastX = x
                    downX = x
                    lastY = y
                    downY = y
                    consumed = false

                    // Every new gesture releases the lock that a pinch set.
                    locked = false

                    return true
                }

                MotionEvent.ACTION_MOVE -> {
                    // Stays locked from the start of a pinch until the next ACTION_DOWN.
                    if (locked) return false

                    deltaX = x - lastX
                    deltaY = y - lastY

                    var lockX = false
                    var lockY = false
                    // When the total drag from the down point reaches the limit in the current
                    // direction, that axis's delta is zeroed and the axis is marked as locked.
                    if (limitsEnabled) {
                        val totalDeltaX = x - downX
                        val totalDeltaY = y - downY
                        if (deltaX < 0) {
                            if (totalDeltaX <= minDeltaX) {
                                lockX = true
                                deltaX = 0f
                            }
                        } else if (deltaX > 0) {
                            if (totalDeltaX >= maxDeltaX) {
                                lockX = true
                                deltaX = 0f
                            }
                        }

                        if (deltaY < 0) {
                            if (totalDeltaY <= minDeltaY) {
                                lockY = true
                                deltaY = 0f
                            }
                        } else if (deltaY > 0) {
                            if (totalDeltaY >= maxDeltaY) {
                                lockY = true
                                deltaY = 0f
                            }
                        }
                    }

                    val isMovedOnScreen = deltaX != 0f || deltaY != 0f

                    if (isMovedOnScreen) {
                        // Both positions go through the inverse base scale, so the map moves in
                        // buffer pixels: with baseScale 2, a 10 px finger move pans 5 buffer
                        // pixels.
                        val inverse = scaleMatrixInverse

                        pointBuffer[0] = x
                        pointBuffer[1] = y
                        inverse.mapPoints(pointBuffer)
                        val currentX = pointBuffer[0]
                        val currentY = pointBuffer[1]

                        pointBuffer[0] = lastX
                        pointBuffer[1] = lastY
                        inverse.mapPoints(pointBuffer)
                        val oldX = pointBuffer[0]
                        val oldY = pointBuffer[1]

                        val xPX = currentX - oldX
                        val yPX = currentY - oldY

                        // The matrix and the center shift together, so the buffer keeps showing
                        // the moved image until updateTiles repaints it.
                        postTranslateMatrix(xPX, yPX)
                        moveCenterBy(xPX, yPX)

                        updateTiles()
                        invalidate()

                        // keep the last position at the limit while panning is blocked
                        if (!lockX) {
                            lastX = x
                        }
                        if (!lockY) {
                            lastY = y
                        }
                    }

                    return true
                }
                else -> return false
            }
        }

        // PanHandler's ACTION_DOWN branch clears the lock again.
        fun setLocked(lock: Boolean) {
            locked = lock
        }
    }

    @Synchronized
    override fun drawSnapshot(bmp: Bitmap, xOfs: Int, yOfs: Int, scale: Float, overlayClasses: List<Class<out MapOverlay>>?) {

        if (snapshotCanvas == null) {
            overlayPaint = Paint().apply {
                isDither = true
                isFilterBitmap = true
                isAntiAlias = true
            }
            snapshotCanvas = Canvas(bmp)
            snapshotMatrix = Matrix()

            snapshotHalfWidth = bmp.width shr 1
            snapshotHalfHeight = bmp.height shr 1
        }

        snapshotCanvas!!.drawColor(0xffcccccc.toInt())

        val translX = -xOfs + snapshotHalfWidth
        val translY = -yOfs + snapshotHalfHeight

        snapshotMatrix!!.set(matrix)
        snapshotMatrix!!.postScale(baseScale, baseScale, pivotX, pivotY)
        snapshotMatrix!!.postTranslate(translX.toFloat(), translY.toFloat())
        snapshotCanvas!!.drawBitmap(frontBitmap!!, snapshotMatrix!!, overlayPaint)

        // Overlays use the same translation in DrawTarget.Spot mode, but without the base scale.
        val l = mapOverlays.size
        if (l > 0) {
            snapshotCanvas!!.save()
            snapshotCanvas!!.translate(translX.toFloat(), translY.toFloat())
            for (i in 0 until l) {
                val overlay = mapOverlays[i]
                var useOverlay = true
                if (overlayClasses != null) {
                    // The match is on the exact class, so a subclass of a listed class is still
                    // drawn.
                    if (overlayClasses.contains(overlay.javaClass)) {
                        useOverlay = false
                    }
                }
                if (useOverlay) {
                    overlay.draw(snapshotCanvas!!, this, MapOverlay.DrawTarget.Spot, null)
                }
            }
            snapshotCanvas!!.restore()
        }
    }

    override fun takeSnapshot(bmp: Bitmap) {
        // Centers the snapshot on the pivot, with no overlay exclusions.
        drawSnapshot(bmp, pivotX.toInt(), pivotY.toInt(), 1f, null)
    }

    /**
     * Pinch handler for when scaling is disabled. It scales the buffer live; on release it steps
     * at most one zoom level (above 1.5 in, below 0.75 out) and restores the center from the start
     * of the pinch.
     */
    private inner class ZoomListener : ScaleGestureDetector.OnScaleGestureListener {

        private var pinchScale: Float = 0.toFloat()

        private var startLatitude: Double = 0.toDouble()
        private var startLongitude: Double = 0.toDouble()

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Accumulates the detector factors: for example, 1.2 then 1.3 gives 1.56, which zooms
            // in on release.
            pinchScale *= detector.scaleFactor
            applyZoomScale(pinchScale, null)
            invalidate()
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            pinchScale = 1f
            startLatitude = centerLatitude
            startLongitude = centerLongitude
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // applyZoomScale(1) resets the matrix to identity and clears inZoom before the level
            // change.
            applyZoomScale(1f, null)

            val scale = pinchScale
            val zoomInitiated = if (scale > 1.5f) {
                zoomTo(zoomLevel + 1)
            } else if (scale < 0.75f) {
                zoomTo(zoomLevel - 1)
            } else {
                false
            }

            // Reapplies the starting center after the zoom change, so the map stays centered where
            // the pinch began.
            moveCenterTo(startLatitude, startLongitude)

            invalidate()

            if (zoomInitiated) {
                callback?.onZoomLevelChanged(zoomLevel)
            }
        }
    }

    /**
     * Pinch handler for when scaling is enabled. The buffer matrix follows the fingers; on
     * release, the geo point under the pivot becomes the new center and the accumulated scale is
     * converted into whole zoom levels.
     */
    private inner class MatrixScaleListener : ScaleGestureDetector.OnScaleGestureListener {

        private var pinchScale: Float = 0.toFloat()
        private var minScale: Float = 0.toFloat()
        private var maxScale: Float = 0.toFloat()
        private var focusX: Float = 0.toFloat()
        private var focusY: Float = 0.toFloat()
        private var baseScaleAtStart: Float = 0.toFloat()

        private var pointValues: FloatArray? = null

        private var anchorPoint = GeoPoint()

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scaleFactor = detector.scaleFactor

            pinchScale *= scaleFactor

            // Outside the allowed range the event is consumed but the matrix is left alone.
            // pinchScale keeps accumulating, so reversing the pinch resumes scaling once it is
            // back in range. The upper bound has one extra unit of slack: a maximum of 4 allows up
            // to 5.
            if (pinchScale > maxScale + 1 || pinchScale < minScale) {
                return true
            }

            val fX = detector.focusX
            val fY = detector.focusY
            val xPX = fX - focusX
            val yPX = fY - focusY

            // Translating by the focus movement and then scaling about the new focus combines the
            // two-finger drag with the pinch.
            synchronized(matrix) {
                matrix.postTranslate(xPX, yPX)
                matrix.postScale(scaleFactor, scaleFactor, fX, fY)
            }

            focusX = fX
            focusY = fY

            invalidate()

            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            setInZoom(true)
            // baseScale is folded into the matrix because onDraw stops applying it while inZoom is
            // set; this keeps the image the same size at the start of the gesture.
            matrix.postScale(baseScale, baseScale, pivotX, pivotY)

            pinchScale = 1f
            // Range derived from the layer: at zoom 5 with a minimum of 2 and a maximum of 8,
            // minScale is 0.125 and maxScale is 8.
            minScale = Math.pow(0.5, (zoomLevel - tiledMapLayer!!.minZoomLevel).toDouble()).toFloat()
            maxScale = Math.pow(2.0, (tiledMapLayer!!.maxZoomLevel - zoomLevel).toDouble()).toFloat()
            focusX = detector.focusX
            focusY = detector.focusY

            pointValues = FloatArray(2)
            anchorPoint = GeoPoint()
            baseScaleAtStart = baseScale

            /* lock panning */
            panHandler.setLocked(true)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            setInZoom(false)

            // The pivot is mapped back through the inverse matrix to find the buffer pixel under
            // it, which is then converted with the pre-change zoom into the anchor geo point.
            synchronized(matrix) {
                val inv = Matrix()
                matrix.invert(inv)

                pointValues!![0] = pivotX
                pointValues!![1] = pivotY
                inv.mapPoints(pointValues)
                screenToGeoRaw(pointValues!![0], pointValues!![1], anchorPoint)

                matrix.getValues(matrixValues)
            }

            // MSCALE_X is the total scale, including the folded-in baseScale. Rounding it to one
            // decimal and subtracting the starting base scale gives the gain.
            val scale = matrixValues[Matrix.MSCALE_X]
            val scaleGain = MathUtils.round(scale.toDouble(), 1).toFloat() - baseScaleAtStart

            var newZoomLevel = zoomLevel
            // A gain of 0.5 or more adds floor(log2(gain + 1)) levels, capped at 4: 0.5 gives 0,
            // 1.0 gives 1 and 3.0 gives 2. A gain of -0.3 or less subtracts the rounded gain, but
            // at least 1 level: -0.4 gives -1 and -1.6 gives -2.
            if (scaleGain >= 0.5f) {
                val zoomGain = Math.min(4.0, MathUtils.log2(scaleGain + 1.0)).toInt()
                newZoomLevel = zoomLevel + zoomGain
            } else if (scaleGain <= -0.3) {
                val zoomGain = Math.min(-1, scaleGain.roundToInt())
                newZoomLevel = zoomLevel + zoomGain
            }

            val zoomChanged = newZoomLevel != zoomLevel
            if (zoomChanged) {
                // Clamped to the layer's range before the callback is notified.
                zoomLevel = Math.max(tiledMapLayer!!.minZoomLevel, Math.min(tiledMapLayer!!.maxZoomLevel, newZoomLevel))
                callback?.onZoomLevelChanged(zoomLevel)
            }

            // moveCenterTo shifts the still-scaled matrix and calls updateTiles; the first tile
            // drawn then bakes that matrix into the buffer.
            setMapCenter(anchorPoint)

            invalidate()
        }
    }

    private inner class TapListener : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // The callback's answer is used when a callback exists; otherwise the default answer
            // applies.
            return callback?.onSingleTapConfirmed(e)
                ?: super.onSingleTapConfirmed(e)
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!getTapZoomEnabled()) {
                return super.onDoubleTap(e)
            }

            // Returns true whenever the level is below the maximum, even when zoomInAt declines
            // because the tap lies outside the map area. At the maximum level, the double tap is
            // not consumed.
            return if (zoomLevel < tiledMapLayer!!.maxZoomLevel) {
                zoomInAt(PointF2(e.x, e.y))
                true
            } else false

        }

        /**
         * Long presses come from the handler message; the detector's own long press is disabled in
         * initialize.
         */
        override fun onLongPress(e: MotionEvent) {
        }
    }

    companion object {
        /**
         * Zoom animation duration in milliseconds.
         */
        private val ANIMATION_MS = 350
        /**
         * The what code of the long-click message, matched in handleMessage and in every
         * removeMessages call.
         */
        private val MESSAGE_WHAT_LONG_CLICK = 123

        /**
         * Read once when the companion object initializes; these platform getters return the
         * system default timeouts.
         */
        private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
        private val tapTimeout = ViewConfiguration.getTapTimeout()
    }
}
