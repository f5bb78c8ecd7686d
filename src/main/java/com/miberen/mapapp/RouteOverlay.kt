/*
 * Draws an editable route as a polyline of GeoPoints with numbered marker labels, and lets the
 * user select, add, drag, delete, clear and reverse its points. Each edit is a MapEditAction
 * subclass handed to the UndoStack through runAction. These actions change the shared points list,
 * recompute routeDistance and refresh the map through the MapViewProvider given to setCallback,
 * which must be set before any action runs. A drag runs onTouchDown, then findPointAt, then
 * onTouchMove, which shifts the selected point's drawing by the drag offset until ACTION_UP
 * commits a MovePointAction. After a list is passed to setPdg and onLevelsReady fires, drawContent
 * stops drawing the raw polyline and draws the zoom-dependent TrackLevels points through
 * LineClipper.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.Anchor
import com.miberen.mapapp.ui.TextItem
import geo.GeoPoint
import geo.GeoPoint2
import geo.MapBounds
import geo.PointF2
import geo.Vector2D
import java.util.Collections
import kotlin.math.min
import mapres.Colors
import mapres.Dimens
import overlay.DefaultMarkerRenderer
import app.overlay.MapOverlay
import app.overlay.MapPointState
import placement.LabelPlacer
import app.util.GeoUtils
import app.util.LineClipper
import app.util.MapAction
import app.util.TrackLevels
import app.util.UndoStack

class RouteOverlay(
    ctx: Context,
    color: Int,
    lineWidth: Float,
    view: ImageView?,
    private val editable: Boolean
) : SpotOverlayBase(ctx, view), TrackLevels.LevelsListener {

    /**
     * Supplies the map view that edit actions act on; MapEditAction.getMapView throws
     * IllegalStateException when no provider has been set.
     */
    interface MapViewProvider {
        val mapView: MapView
    }

    /**
     * The route in order, shared by drawing, hit testing and every edit action; setPoints and some
     * actions lock on it while they change it.
     */
    val points = ArrayList<GeoPoint>()
    /**
     * Scratch points reused on every draw and hit test, so no objects are allocated per frame;
     * their contents are only valid inside the method that just filled them.
     */
    private val lineEndPoint = PointF2()
    private val tmpPointA = Vector2D()
    private val tmpPointB = Vector2D()
    private val tmpPointC = PointF2()
    private val tmpPointD = PointF2()
    private val markerPoint = PointF2()
    private val segmentEndPoint = PointF2()
    private val viewBounds = MapBounds()
    private val tmpGeoPoint = GeoPoint()

    private val textSize: Float
    private val routeColor: Int
    private val selectedColor: Int
    private val strokeWidth: Float

    private val routePaint: Paint
    private val shadowPaint: Paint
    private val labelPlacer = LabelPlacer()
    private val normalMarkerPaint: Paint
    private val selectedMarkerPaint: Paint
    private val selectedMarkerRenderer = DefaultMarkerRenderer(ctx)
    private val labelPaint: TextPaint
    private val labelBackgroundColor: Int
    private val labelMaxWidth: Float
    private val distanceCalc = GeoUtils()
    private val pdg: TrackLevels = TrackLevels()
    private val pdgRenderer = LineClipper()
    /**
     * True while drawLines should draw the raw polyline; onLevelsReady sets it false once the
     * TrackLevels points can be drawn instead, and clearing the pdg list sets it true again.
     */
    private var needsRedraw: Boolean = true

    private val touchSlop: Int

    private var callback: MapViewProvider? = null

    /**
     * Index of the point being dragged, or -1 when no drag is active; drawLines and drawMarkers
     * add the drag offset only to this index.
     */
    private var selectedIndex: Int = -1
    /**
     * Screen position of the last hit found by findPointAt; drag offsets are measured from it.
     */
    private var downX: Int = 0
    private var downY: Int = 0
    /**
     * Pixel offset of the current drag from downX/downY, reset to zero when the move is committed.
     */
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    /**
     * The highlighted point, drawn with a bold label and a thicker outline; new points are
     * inserted right after it.
     */
    private var selectedPoint: GeoPoint? = null
    var routeDistance: Double = 0.0
        private set
    private var routeId = -1L

    /**
     * Last map view passed to drawContent, kept so onLevelsReady can trigger a refresh.
     */
    private var lastMapView: MapView? = null

    private val undoManager: UndoStack = UndoStack(
        ctx.getString(StringIds.undo),
        ctx.getString(StringIds.redo)
    )

    private var hasPdg = false
    private var pendingList: List<GeoPoint>? = null

    init {
        routePaint = Paint().apply {
            this.color = color
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = lineWidth
            strokeCap = Paint.Cap.ROUND
        }
        // Copies the route paint and widens it by 2 pixels, so the shadow shows one pixel on each
        // side of the line drawn over it.
        shadowPaint = Paint(routePaint).apply {
            this.color = Color.parseColor("#88000000")
            strokeWidth = lineWidth + 2f
        }

        normalMarkerPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = ctx.resources.getDimension(Dimens.marker_stroke)
            this.color = ContextCompat.getColor(ctx, Colors.marker_outline)
        }
        selectedMarkerPaint = Paint(normalMarkerPaint).apply {
            strokeWidth = ctx.resources.getDimension(Dimens.marker_stroke_selected)
            this.color = Color.WHITE
        }

        labelPaint = TextPaint().apply {
            textSize = ctx.resources.getDimension(Dimens.label_text_size)
            isAntiAlias = true
        }
        labelBackgroundColor = Color.parseColor("#88505BDA")

        // Sets the inherited context field to the application context, which getMarkerView and the
        // action descriptions read later.
        context = ctx.applicationContext

        with(ctx.resources) {
            routeColor = ContextCompat.getColor(ctx, Colors.route_line)
            selectedColor = ContextCompat.getColor(ctx, Colors.route_selected)
            labelMaxWidth = getDimension(DimenRes.label_max_width)
            strokeWidth = getDimension(Dimens.marker_stroke_selected)
            textSize = getDimension(Dimens.label_text_size)
            touchSlop = getDimensionPixelSize(DimenRes.touch_slop)
        }

        zIndex = 901
    }

    // ----------------------------------------------------------------------------------------
//  Drawing
    // ----------------------------------------------------------------------------------------

    override fun onDrawExtras(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height


        // Draws a sample diagonal from the paints. For a 200x100 canvas with textSize 10: inset =
        // min(100, 50) / 8 + 10 = 16.25, so the line runs from (16.25, 83.75) to (183.75, 16.25).
        val baseX = w.toFloat()
        val baseY = h.toFloat()
        val inset = min(baseX / 2f, baseY / 2f) / 8f + textSize
        val startX = inset
        val startY = baseY - inset
        val endX = baseX - inset
        val endY = inset
        // Sample line from bottom left to top right, with end markers if there is room
        canvas.drawLine(startX, startY, endX, endY, shadowPaint)
        canvas.drawLine(startX, startY, endX, endY, routePaint)
        // Markers are drawn only when four text heights fit in the shorter side; here 40 < 100, so
        // both are drawn.
        if (textSize * 4 < min(w, h)) {
            selectedMarkerRenderer.drawMarker(canvas, startX, startY, false)
            selectedMarkerRenderer.drawMarker(canvas, endX, endY, false)
        }
    }

    override fun drawContent(
        canvas: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?
    ) {
        // Stored before the empty check, so onLevelsReady can refresh even a map that currently
        // shows no route.
        lastMapView = mapView

        // An empty route draws nothing, not even the pdg lines.
        if (points.isEmpty()) return

        // Grab bounds once and reuse everywhere
        mapView.fillViewBounds(viewBounds)

        // Lines
        if (needsRedraw) {
            drawLines(canvas, mapView, viewBounds, matrix)
        }

        // Once the levels are ready, needsRedraw is false and only this path draws the route,
        // using the points that TrackLevels picks for the current zoom and scale.
        if (hasPdg && pdg.ready) {
            pdgRenderer.clipAndDraw(
                canvas,
                mapView,
                viewBounds,
                pdg.pointsForZoom(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale),
                routePaint,
                shadowPaint
            )
        }

        // Markers + labels
        drawMarkers(canvas, mapView, matrix)
    }

    /**
     * Draws each segment whose geographic line crosses the visible bounds, first as a shadow and
     * then as the line. lineEndPoint carries the screen end of the last drawn segment so the next
     * one can start there. Off-screen segments are skipped without projecting them.
     */
    private fun drawLines(canvas: Canvas, mapView: MapView, bounds: MapBounds, matrix: Matrix?) {
        if (points.size < 2) return

        var previous = points[0]
        // Stays false once a segment has been skipped
        var unbroken = true
        toScreen(mapView, previous, matrix, lineEndPoint)

        // Apply the drag offset if the first point is being moved
        if (selectedIndex == 0) {
            lineEndPoint.x += dragOffsetX
            lineEndPoint.y += dragOffsetY
        }

        // The first pass compares points[0] with itself, so it only draws a zero-length segment at
        // the start point.
        points.forEachIndexed { i, current ->
            if (distanceCalc.lineIntersectsBox(previous, current, bounds)) {
                // After a skip, lineEndPoint still holds the end of an earlier segment, so the
                // start is projected again from previous.
                if (!unbroken) {
                    // Restart from the previous point after a skipped segment
                    toScreen(mapView, previous, matrix, lineEndPoint)
                }

                toScreen(mapView, current, matrix, segmentEndPoint)
                if (i == selectedIndex) {
                    segmentEndPoint.x += dragOffsetX
                    segmentEndPoint.y += dragOffsetY
                }

                // Draw shadow, then line
                canvas.drawLine(
                    lineEndPoint.x,
                    lineEndPoint.y,
                    segmentEndPoint.x,
                    segmentEndPoint.y,
                    shadowPaint
                )
                canvas.drawLine(
                    lineEndPoint.x,
                    lineEndPoint.y,
                    segmentEndPoint.x,
                    segmentEndPoint.y,
                    routePaint
                )

                // The next segment starts where this one ended
                lineEndPoint.x = segmentEndPoint.x
                lineEndPoint.y = segmentEndPoint.y
            } else {
                // Segment not visible
                unbroken = false
            }

            previous = current
        }
    }

    /**
     * Draws a marker for every point, plus a label for every point except the one being dragged.
     * The placer gets the screen positions of the previous and next points so the label can avoid
     * the route. Example: for the middle of three points, lastPoint is the first point's screen
     * position and tmpPointB holds the third's.
     */
    private fun drawMarkers(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        val pointsSize = points.size
        if (pointsSize < 1) return
        var lastPoint: PointF2? = null
        for (i in 0 until pointsSize) {
            val point = points[i]
            toScreen(mapView, point, matrix, markerPoint)
            // Fetched even for the dragged point so its cached label stays up to date, although
            // that label is not drawn here.
            val pointView = getMarkerView(point, i)

            if (i == selectedIndex) {
                // The dragged point only gets its marker, shifted by the drag offset
                val px = markerPoint.x + dragOffsetX
                val py = markerPoint.y + dragOffsetY
                selectedMarkerRenderer.drawMarker(canvas, px, py, true)
            } else {
                val sp = selectedPoint
                // Compared with ==, so any point equal to the selected one is highlighted, not
                // only the same object.
                val isSelectedPoint = sp != null && sp == point

                if (isSelectedPoint) {
                    pointView.textPaint.typeface = Typeface.DEFAULT_BOLD
                    pointView.setOutlinePaint(selectedMarkerPaint)
                } else {
                    pointView.textPaint.typeface = Typeface.DEFAULT
                    pointView.setOutlinePaint(normalMarkerPaint)
                }
                selectedMarkerRenderer.drawMarker(canvas, markerPoint.x, markerPoint.y, isSelectedPoint)

                // False for the last point, so only the previous neighbour guides its label.
                val hasNextPoint = pointsSize > 1 && i < pointsSize - 1
                if (hasNextPoint) {
                    val nextPoint = points[i + 1]

                    mapView.geoToScreen(nextPoint, tmpPointC)
                    tmpPointB.set(tmpPointC.x, tmpPointC.y)
                }

                val bestPos = labelPlacer.place(
                    markerPoint,
                    lastPoint?.let { tmpPointA.set(it.x, it.y) },
                    if (hasNextPoint) tmpPointB else null
                )
                positionLabel(bestPos, pointView, tmpPointD)
                pointView.draw(
                    canvas,
                    markerPoint.x + tmpPointD.x,
                    markerPoint.y + tmpPointD.y
                )
            }

            // The first pass allocates one PointF2; later passes overwrite it with the current
            // marker position, which becomes the previous neighbour for the next point.
            val prev = lastPoint ?: PointF2()
            prev.setFromPoint(markerPoint)
            lastPoint = prev
        }
    }

    /**
     * Deletes the selected point through the undo stack. Returns true only when a point is
     * selected and still in the route; the inner return leaves the whole function.
     */
    fun deleteSelected(mapView: MapView): Boolean {
        return selectedPoint?.let {
            if (points.contains(it)) {
                runAction(DeletePointAction(mapView, it))
                return true
            }
            false
        } ?: false
    }

    fun canUndo(): Boolean {
        return undoManager.canUndo
    }

    fun canRedo(): Boolean {
        return undoManager.canRedo
    }

    val pointCount: Int
        get() = points.size

    fun hasSelectedPoint(): Boolean {
        val sp = selectedPoint ?: return false
        return points.contains(sp)
    }

    fun canSave(): Boolean {
        return undoManager.hasHistory
    }

    fun canClear(): Boolean {
        return points.isNotEmpty()
    }

    /**
     * Reports the same UndoStack flag as canRedo.
     */
    fun canRedoAll(): Boolean {
        return undoManager.canRedo
    }

    fun setCallback(cb: MapViewProvider) {
        this.callback = cb
    }

    /**
     * Replaces the route under the points lock and recomputes the distance from the list passed
     * in. It does not go through the undo stack.
     */
    fun setPoints(routePoints: ArrayList<GeoPoint>, id: Long) {
        synchronized(points) {
            points.clear()
            points.addAll(routePoints)
            routeId = id
            routeDistance = GeoUtils.geometry.totalLength(routePoints)
        }
    }

    private fun updateDistance() {
        routeDistance = GeoUtils.geometry.totalLength(points)
    }

    /**
     * A non-null list starts loading levels with this overlay as listener; drawing switches over
     * only when onLevelsReady fires. A null list turns the pdg path off and brings back the raw
     * polyline.
     */
    fun setPdg(list: List<GeoPoint>?) {
        if (list != null) {
            pdg.loadGPoints(list, this)
            pendingList = list
            hasPdg = true
        } else {
            pendingList = null
            hasPdg = false
            needsRedraw = true
        }
    }

    override fun onLevelsReady(trackLevels: TrackLevels) {
        // From here on drawContent draws the TrackLevels points instead of drawLines.
        needsRedraw = false
        lastMapView?.refreshMap()
    }

    fun clearPdg() {
        setPdg(null)
    }

    /**
     * Tapping the selected marker deselects it and tapping another marker selects that one.
     * Tapping empty map adds a new point through AddPointAction, placed after the point selected
     * before the tap. Returns false only when the overlay is not editable.
     */
    fun onSingleTap(event: MotionEvent, mapView: MapView): Boolean {
        if (!editable) return false
        selectedIndex = -1

        val selectedPoint = findPointAt(event.x, event.y, mapView)
        if (selectedPoint != null) {
            val selected = this.selectedPoint
            if (selected != null && points.indexOf(selected) == selectedPoint.index) {
                this.selectedPoint = null
            } else {
                // The cast means MapPointState.point must hold a GeoPoint.
                this.selectedPoint = selectedPoint.point as GeoPoint
            }
            mapView.refreshMap()
        } else {
            val point = mapView.screenToGeo(event.x, event.y, null)
            val oldPoint = this.selectedPoint
            // Set before the action runs; AddPointAction.execute then selects the added point.
            this.selectedPoint = point
            point?.let {
                runAction(AddPointAction(mapView, it, oldPoint))
            }
        }
        return true
    }


    /**
     * Starts a drag when the touch hits a marker. findPointAt records downX/downY as a side
     * effect, and the draw call uses them. Returns true only when a point was hit.
     */
    fun onTouchDown(x: Float, y: Float, mapView: MapView): Boolean {
        if (!editable) return false
        if (points.isEmpty()) return false

        val pointState = findPointAt(x, y, mapView)
        selectedPoint = pointState?.point as GeoPoint?
        selectedIndex = pointState?.index ?: -1

        if (selectedIndex != -1) {
            setSpotVisible(true)
            draw(mapView, downX, downY)
        }

        return selectedIndex != -1
    }

    /**
     * Move events set the drag offset from the touch-down position and redraw. ACTION_UP turns the
     * original screen position plus the offset back into a GeoPoint and commits it.
     */
    fun onTouchMove(event: MotionEvent, mapView: MapView): Boolean {
        if (!editable) return false

        if (selectedIndex == -1) return false
        when (event.action) {

            MotionEvent.ACTION_DOWN -> return true

            MotionEvent.ACTION_MOVE -> {
                dragOffsetX = (event.x.toInt() - downX)
                dragOffsetY = (event.y.toInt() - downY)

                mapView.invalidate()
                draw(mapView, (downX + dragOffsetX), (downY + dragOffsetY))
                return true
            }

            MotionEvent.ACTION_UP -> {
                val origPoint = points[selectedIndex]
                val dragPoint = PointF2()
                mapView.geoToScreen(origPoint, dragPoint)
                dragPoint.x += dragOffsetX
                dragPoint.y += dragOffsetY

                val gpDragPoint = mapView.screenToGeo(dragPoint.x, dragPoint.y, null)
                if (gpDragPoint != null) {
                    // The moved point keeps the tags of the point it replaces, such as its label.
                    gpDragPoint.copyTagsFrom(origPoint)

                    val index = selectedIndex
                    // Drag state is reset before the action runs, so the refresh it triggers draws
                    // the point at its new place with no offset.
                    selectedIndex = -1
                    dragOffsetY = 0
                    dragOffsetX = 0
                    downY = 0
                    downX = 0
                    selectedPoint = gpDragPoint
                    runAction(MovePointAction(mapView, index, gpDragPoint))
                    setSpotVisible(false)
                }
                return true
            }
        }
        return false
    }

    /**
     * Returns the visible point nearest the tap whose marker lies within touchSlop pixels of it on
     * both axes, or null. Example: with touchSlop 24 and a marker at (100, 100), a tap at (120,
     * 90) hits. On a hit it also sets downX/downY and invalidates the map.
     */
    private fun findPointAt(x: Float, y: Float, mapView: MapView): MapPointState? {
        // 1) Use cached bounds, not a fresh MapBounds allocation
        mapView.fillViewBounds(viewBounds)

        // 2) Collect only points inside viewport
        val candidates = ArrayList<GeoPoint>()
        for (gp in points) {
            if (viewBounds.containsGPoint(gp)) {
                candidates.add(gp)
            }
        }

        // 3) Geographic position of the tap
        mapView.screenToGeo(x, y, tmpGeoPoint)

        // 4) Sort candidates by distance using shared comparator
        distanceComparator.setRefLatitude(tmpGeoPoint.latitude)
        distanceComparator.setRefLongitude(tmpGeoPoint.longitude)
        // Sorting nearest first means the nearest of several overlapping markers wins.
        Collections.sort(candidates, distanceComparator)

        // 5) Hit test sorted candidates
        for (point in candidates) {
            mapView.geoToScreen(point, markerPoint)
            val rect = RectF(markerPoint.x, markerPoint.y, markerPoint.x, markerPoint.y).apply {
                inset(-touchSlop.toFloat(), -touchSlop.toFloat())
            }

            if (rect.contains(x, y)) {
                // indexOf gives the first equal point, so duplicates resolve to the earliest
                // index.
                val index = points.indexOf(point)
                downX = x.toInt()
                downY = y.toInt()
                mapView.invalidate()
                return MapPointState(point).apply {
                    this.index = index
                    this.x = downX
                    this.y = downY
                }
            }
        }

        return null
    }

    fun addPoint(mapView: MapView, gp: GeoPoint) {
        runAction(AddPointAction(mapView, gp, selectedPoint))
    }

    fun clearRoute(mapView: MapView) {
        runAction(ClearRouteAction(mapView))
    }

    fun reverseRoute(mapView: MapView) {
        runAction(ReverseRouteAction(mapView))
    }

    /**
     * Every edit goes through the undo stack so it can be undone and redone.
     */
    private fun runAction(action: MapAction) {
        undoManager.execute(action)
    }

    /**
     * One TextItem per route index, reused across draws; getMarkerView updates its text each time.
     */
    private val labelCache = HashMap<Int, TextItem>()
    private val distanceComparator = ProximityComparator()

    /**
     * Builds the label as the 1-based index, or as "index: tag" ellipsized to labelMaxWidth when
     * the point has a "label" tag. Example: index 2 with tag "Camp" gives "3: Camp".
     */
    private fun labelText(gp: GeoPoint, index: Int): String {
        val tagVal = gp.getTag("label")
        var lab = (index + 1).toString()
        return if (tagVal != null) {
            lab += ": $tagVal"
            val trimmed = lab
            val ellipsized = TextUtils.ellipsize(
                trimmed,
                labelPaint,
                labelMaxWidth,
                TextUtils.TruncateAt.END
            )
            "$ellipsized"
        } else {
            lab
        }
    }

    /**
     * Offsets the label centre from the marker by textSize plus half the label size along one
     * axis. Example: best 4, textSize 12 and a label 40 wide give (32, 0). Any other value falls
     * back to below.
     */
    private fun positionLabel(best: Int, pointView: TextItem, labelPos: PointF2) {
        val pvWidth = pointView.bounds.width()
        val pvHeight = pointView.bounds.height()
        val halfW = pvWidth / 2f
        val halfH = pvHeight / 2f
        // Label position from the placer: 2 above, 4 right, 8 below, 16 left of the marker
        when (best) {
            2 -> {
                labelPos.x = 0f
                labelPos.y = -(textSize + halfH)
            }
            4 -> {
                labelPos.x = textSize + halfW
                labelPos.y = 0f
            }
            8 -> {
                labelPos.x = 0f
                labelPos.y = textSize + halfH
            }
            16 -> {
                labelPos.x = -(textSize + halfW)
                labelPos.y = 0f
            }
            else -> {
                labelPos.x = 0f
                labelPos.y = textSize + halfH
            }
        }
    }

    private fun getMarkerView(gp: GeoPoint, index: Int): TextItem {
        var pointView = labelCache[index]
        if (pointView == null) {
            pointView = TextItem(
                context, null,
                labelPaint.textSize, ContextCompat.getColor(context, android.R.color.white),
                labelBackgroundColor
            )
            pointView.setShapeType(Anchor.BubbleShape.Circle)
            pointView.textSize = context.resources.getDimension(Dimens.label_bubble_size)
            labelCache[index] = pointView
        }
        val lab = labelText(gp, index)
        // Labels shorter than three characters, such as "3" or "12", get a circle; longer ones get
        // a rounded rectangle.
        pointView.setShapeType(if (lab.length < 3) Anchor.BubbleShape.Circle else Anchor.BubbleShape.RoundedRect)
        pointView.text = lab
        return pointView
    }

    /**
     * Base for all route edits. The bounds are taken from the view size at construction with
     * 64-pixel top and bottom margins, and centerOnPoint recentres only when a point falls outside
     * them. Edits use the callback's map view, not the one passed in.
     */
    abstract inner class MapEditAction(mapView: MapView) : MapAction() {

        private val tmpPoint = PointF2()
        private val mapBounds: RectF

        init {
            val view = mapView as View
            mapBounds = RectF(
                /* left = */ 0f,
                /* top = */ 64f,
                /* right = */ view.width.toFloat(),
                /* bottom = */ view.height.toFloat() - 64
            )
        }

        protected fun getMapView(): MapView {
            return callback?.mapView ?: throw IllegalStateException("No callback set!!")
        }

        fun centerOnPoint(gPoint: GeoPoint) {
            val mv = getMapView()
            mv.geoToScreen(gPoint, tmpPoint)
            if (mapBounds.contains(tmpPoint.x, tmpPoint.y).not()) {
                mv.setMapCenter(gPoint)
            }
        }

        protected fun refreshMap() {
            getMapView().refreshMap()
        }
    }

    private inner class ClearRouteAction(mapView: MapView) :
        MapEditAction(mapView) {

        /**
         * Copy of the route taken by execute; undo restores only the points, not the pdg list that
         * execute cleared.
         */
        private var savedPoints = ArrayList<GeoPoint>()

        override fun undo() {
            synchronized(points) {
                points.clear()
                points.addAll(savedPoints)
                updateDistance()
            }
            refreshMap()
        }

        override fun execute() {
            savedPoints.clear()
            savedPoints.addAll(points)
            points.clear()
            updateDistance()
            setPdg(null)
            refreshMap()
        }

        override val description: String get() {
            return context.getString(StringIds.clear_route)
        }
    }

    /**
     * Reversal needs no stored state; it does not recompute routeDistance.
     */
    private inner class ReverseRouteAction(mapView: MapView) :
        MapEditAction(mapView) {

        // Reversing again restores the original order
        override fun undo() {
            execute()
        }

        override fun execute() {
            if (points.isNotEmpty()) {
                synchronized(points) {
                    points.reverse()
                }
                refreshMap()
            }
        }

        override val description: String get() {
            return context.getString(StringIds.reverse_route)
        }
    }

    /**
     * Inserts a point after insertAfter. Example: [A, B, C] with insertAfter B gives insertIndex 2
     * and [A, B, new, C]. A null or missing insertAfter appends. The index is kept for redo.
     */
    private inner class AddPointAction(
        mapView: MapView,
        private val addedPoint: GeoPoint,
        private val insertAfter: GeoPoint2?
    ) : MapEditAction(mapView) {

        private var insertIndex: Int = -1

        override fun redo() {
            // Reuses the index found by execute; if the route has since shrunk below it, the point
            // is appended instead.
            if (insertIndex in 0..points.size) points.add(insertIndex, addedPoint) else points.add(addedPoint)

            updateDistance()
            centerOnPoint(addedPoint)
            refreshMap()
        }

        override fun undo() {
            val pointsSize = points.size
            points.remove(addedPoint)
            updateDistance()

            if (pointsSize > 1) {
                // pointsSize counts the removed point, so index pointsSize - 2 is the new last
                // point.
                centerOnPoint(points[pointsSize - 2])
            }
            refreshMap()
        }

        override fun execute() {
            // Insert after insertAfter if it is in the route; otherwise append
            if (insertAfter == null) {
                insertIndex = points.size
            } else {
                val idx = points.indexOf(insertAfter)
                insertIndex = if (idx == -1) points.size else idx + 1
            }
            points.add(insertIndex, addedPoint)

            updateDistance()
            selectedPoint = addedPoint
            refreshMap()
        }

        override val description: String get() = context.getString(StringIds.add_point)
    }

    private inner class DeletePointAction(
        mapView: MapView, private val pointToDelete: GeoPoint
    ) : MapEditAction(mapView) {

        /**
         * Position found by execute, so undo can put the point back exactly there; -1 makes both
         * methods do nothing.
         */
        private var deletedIndex: Int = -1

        override fun undo() {
            if (deletedIndex != -1) {
                points.add(deletedIndex, pointToDelete)
                updateDistance()
                refreshMap()
            }
        }

        override fun execute() {
            deletedIndex = points.indexOf(pointToDelete)
            if (deletedIndex != -1) {
                points.remove(pointToDelete)
                updateDistance()
                refreshMap()
            }
        }

        override val description: String get() {
            return context.getString(StringIds.delete_point)
        }
    }

    /**
     * Replaces the point at index. Example: [A, B, C] with index 1 and new point E gives [A, E, B,
     * C], then removing index 2 gives [A, E, C], and B is kept for undo.
     */
    private inner class MovePointAction(
        mapView: MapView,
        private val index: Int,
        private val endPoint: GeoPoint
    ) : MapEditAction(mapView) {

        private var redoPoint: GeoPoint? = null

        override fun undo() {
            // Without a prior execute there is nothing to restore.
            val pt = redoPoint ?: return
            // Inserts the old point in front of the moved one, then removes the moved one, which
            // now sits at index + 1.
            points.add(index, pt)
            points.removeAt(index + 1)
            updateDistance()
            refreshMap()
        }

        override fun execute() {
            points.add(index, endPoint)
            redoPoint = points.removeAt(index + 1)
            updateDistance()
            refreshMap()
        }

        override val description: String get() {
            return context.getString(StringIds.move_point)
        }
    }
}
