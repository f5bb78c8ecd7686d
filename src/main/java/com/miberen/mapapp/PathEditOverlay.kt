/*
 * Lets the user build and edit a path or closed area on the map as an ordered list of geographic
 * points, and draws it with segment distance labels and point markers. Taps select or deselect a
 * point, or add a point after the current selection. A press on a marker followed by move and up
 * events drags that point. Edits go through undoable actions on undoManager. During a drag, the
 * screen offset in dragDx/dragDy and the geo position in dragGeoPoint are shared between the touch
 * handlers and drawContent, so the preview shows the point being dragged.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import app.overlay.MapOverlay
import app.overlay.MapPointState
import app.overlay.MarkerPaints
import app.util.DistanceFormatter
import app.util.DistanceCalculator
import app.util.GeoUtils
import app.util.LineClipper
import app.util.ErrorLog
import app.util.PolygonGeometry
import app.util.UndoStack
import app.util.MapAction as UndoableAction
import app.util.UnitFormatter

import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.PaintFactory
import com.miberen.mapapp.ui.TextItem
import com.miberen.mapapp.ui.VAlign

import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import geo.Overlay.OverlayKind
import geo.PointF2

import java.util.Collections

/**
 * New Overlay for GeoTrack/Way creation.
 *
 */
class PathEditOverlay(ctx: Context, mapView: ImageView?) : SpotOverlayBase(ctx, mapView) {

    /**
     * Screen position of the press that hit a marker, set by findPointAt; the drag offset is
     * measured from here and both are reset to 0 on ACTION_UP.
     */
    private var pressX: Int = 0
    private var pressY: Int = 0
    /**
     * Screen offset of the current drag from the press position, added to the active point's
     * screen position wherever it is drawn.
     */
    private var dragDx: Int = 0
    private var dragDy: Int = 0
    /**
     * Return the selected Point or 'null' if none is selected.
     */
    var selectedPoint: GeoPoint? = null
        private set

    /**
     * Actions read the MapView from here on every access and throw if it is null; ChangeTypeAction
     * also reports the new kind to it.
     */
    var callback: PathEditListener? = null

    /**
     * All points.
     */
    val points = arrayListOf<GeoPoint>()

    private val linePaint = PaintFactory.createLinePaint(ctx)
    private val outlinePaint = PaintFactory.createOutlinePaint(ctx)
    private val areaPaint = PaintFactory.createAreaPaint(ctx)
    private val pointRenderer = MarkerPaints(ctx)
    private val tmpScreenPoint = PointF2(0f, 0f)
    /**
     * Half the side length, in pixels, of the square hit area around each marker in findPointAt.
     */
    private val touchSlop = ctx.resources.getDimensionPixelSize(DimenRes.markerTouchSize)

    /**
     * This overlay supports paths and areas.
     */
    var type = OverlayKind.PATH

    /**
     * Every point edit and type change is run through this stack, so it can be undone and redone.
     */
    val undoManager = UndoStack(
        ctx.getString(R.string.undo),
        ctx.getString(R.string.redo)
    )

    private val path = Path()
    private val viewBounds = BoundingBox()
    private val tmpGeoPoint = GeoPoint(0.0, 0.0)
    /**
     * Reused by findPointAt, which sets its reference latitude and longitude to the touched
     * location before sorting.
     */
    private val distanceComparator = ProximityComparator()

    override fun getLabel(ctx: Context): String {
        return ctx.getString(R.string.pathedit_overlay)
    }

    /**
     * Returns early when there are no points, and draws in layers: the area fill, then the outline
     * and line stroke, then the segment labels, then the markers on top. tmpScreenPoint is shared
     * scratch that each toScreen call overwrites, so it is read right after each conversion.
     */
    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, m: Matrix?) {
        if (points.size < 1) return

        val ptCnt = points.size
        var startPoint = points[0]
        toScreen(mapView, startPoint, m, tmpScreenPoint)

        // The dragged point is drawn at its offset position, and that position is converted back
        // to geo into dragGeoPoint so that pointAt and the labels see the live location.
        if (activeIndex == 0) {
            tmpScreenPoint.x = (tmpScreenPoint.x + dragDx)
            tmpScreenPoint.y = (tmpScreenPoint.y + dragDy)
            mapView.toGeoPoint(tmpScreenPoint.x, tmpScreenPoint.y, dragGeoPoint)
        }
        // draw Path, if more than one point
        if (ptCnt > 1) {
            // The path is rebuilt from scratch on every draw; the coordinate label for the dragged
            // point is drawn only when the dragged index is 1 or higher.
            path.reset()
            path.moveTo(tmpScreenPoint.x, tmpScreenPoint.y)
            for (idx in 1 until ptCnt) {
                toScreen(mapView, points[idx], m, tmpScreenPoint)
                if (activeIndex == idx) {
                    tmpScreenPoint.x = (tmpScreenPoint.x + dragDx)
                    tmpScreenPoint.y = (tmpScreenPoint.y + dragDy)
                    mapView.toGeoPoint(tmpScreenPoint.x, tmpScreenPoint.y, dragGeoPoint)
                    drawTotalLabel(c, mapView)
                }
                path.lineTo(tmpScreenPoint.x, tmpScreenPoint.y)
            }
            // For an area, closing the path adds the segment from the last point back to the first
            // before filling.
            if (type == OverlayKind.AREA) {
                path.close()
                c.drawPath(path, areaPaint)
            }
            c.drawPath(path, outlinePaint)
            c.drawPath(path, linePaint)
        }
        // Segment labels are drawn only for the on-screen map view, not for other draw targets.
        if (drawTarget == MapOverlay.DrawTarget.MapView) {
            drawSegmentLabels(c, mapView, m)
        }
        // Worked once before the loop; each marker is drawn as selected when its index matches the
        // first list entry equal to selectedPoint.
        val selected = selectedIdx
        // draw points
        points.forEachIndexed { idx, pt ->
            toScreen(mapView, pt, m, tmpScreenPoint)
            if (activeIndex == idx) {
                tmpScreenPoint.x = (tmpScreenPoint.x + dragDx)
                tmpScreenPoint.y = (tmpScreenPoint.y + dragDy)
            }
            pointRenderer.drawMarker(c, tmpScreenPoint.x, tmpScreenPoint.y, selected == idx)
        }
    }

    /**
     * Change the kind of this overlay.
     */
    fun changeType(mapView: MapView, type: OverlayKind) {
        // The action captures the current type as its undo value when it is constructed here,
        // before it runs.
        undoManager.execute(ChangeTypeAction(mapView, type))
    }


    /**
     * Simple base class for internal map actions.
     */
    private abstract inner class MapAction(mapView: MapView) : UndoableAction() {

        /**
         * Resolved through the callback on every access rather than stored, so using it without a
         * callback throws IllegalStateException.
         */
        protected val mapView: MapView
            get() = callback?.mapView ?: throw IllegalStateException("No callback set!!")

        private val tmpPoint = PointF2(0f, 0f)
        private val screenBounds: RectF

        /**
         * The constructor's mapView is used only to size this rectangle: the full view width with
         * a 64-pixel band cut from the top and the bottom, so points inside those bands count as
         * not visible.
         */
        init {
            screenBounds =
                RectF(
                    0f,
                    64f,
                    (mapView as View).width.toFloat(),
                    (mapView as View).height.toFloat() - 64
                )
        }

        /**
         * If the given [gPoint] is not visible in the [MapView] the map center will be changed.
         *
         * @param gPoint [GeoPoint]
         */
        protected fun ensureVisible(gPoint: GeoPoint) {
            val mv = mapView
            mv.toScreenPoint(gPoint, tmpPoint)
            // Only recenters when the point lies outside the rectangle; otherwise the view is left
            // as it is.
            if (!screenBounds.contains(tmpPoint.x, tmpPoint.y)) {
                mv.setMapCenter(gPoint)
            }
        }

        /**
         * Tell the [MapView] to refresh display.
         */
        protected fun refreshMap() {
            mapView.refreshMap()
        }
    }

    /**
     * Add a new point.
     */
    private inner class AddPointAction(
        mapView: MapView,
        private val point: GeoPoint,
        private val insertAfter: GeoPoint2?
    ) : MapAction(mapView) {

        /**
         * Unlike execute, this always appends to the end, recenters on the point if needed and
         * clears the selection.
         */
        override fun apply() {
            points.add(point)
            ensureVisible(point)
            selectedPoint = null
            refreshMap()
        }

        /**
         * Removes the first point equal to the added one; if the list had more than one point, it
         * recenters on what is now the last point (old size minus two).
         */
        override fun undo() {
            val start = points.size
            val list = points
            synchronized(list) {
                points.remove(point)
            }
            if (start > 1) {
                ensureVisible(points[start - 2])
            }
            selectedPoint = null
            refreshMap()
        }

        /**
         * Inserts right after insertAfter when it is in the list, and appends otherwise: for
         * [A,B,C] with insertAfter A the result is [A,P,B,C], and with a null or missing
         * insertAfter it is [A,B,C,P].
         */
        override fun execute() {
            synchronized(points) {
                if (insertAfter == null) {
                    points.add(point)
                } else {
                    val selIdx = points.indexOf(insertAfter)
                    if (selIdx == -1) {
                        points.add(point)
                    } else {
                        points.add(selIdx + 1, point)
                    }
                }
            }
            selectedPoint = point
            refreshMap()
        }

    }

    /**
     * Replaces the point at index by inserting the new point and then removing the old one, which
     * has shifted one place up.
     */
    private inner class MovePointAction(
        mapView: MapView,
        private val index: Int,
        private val newPoint: GeoPoint
    ) : MapAction(mapView) {

        private lateinit var movedPoint: GeoPoint

        override val description: String
            get() = context.getString(R.string.lbl_move_point)

        /**
         * Reverses execute on the same index: [A,B',C] becomes [A,B,B',C] and then [A,B,C]; it
         * relies on the list looking as execute left it.
         */
        override fun undo() {
            // new point --> previous position
            points.add(index, movedPoint)
            // previous position --> removed
            points.removeAt(index + 1)
            selectedPoint = movedPoint
            refreshMap()
        }

        /**
         * For [A,B,C] at index 1: inserting gives [A,B',B,C], and removeAt(2) takes out B, leaving
         * [A,B',C].
         */
        override fun execute() {
            // add new point at index
            points.add(index, newPoint)
            // remove the previous point and keep it for undo
            movedPoint = points.removeAt(index + 1)
            selectedPoint = newPoint
            refreshMap()
        }
    }

    private inner class ChangeTypeAction(mapView: MapView, private val newType: OverlayKind) :
        MapAction(mapView) {
        private val oldType: OverlayKind = type

        override val description: String
            get() = context.getString(R.string.lbl_change_ptedit_type)

        override fun undo() {
            type = oldType
            refreshMap()
            callback?.setOverlayKind(type)
        }

        override fun execute() {
            type = newType
            refreshMap()
            callback?.setOverlayKind(type)
        }
    }

    /**
     * Index of the point being dragged, or -1 when no drag is active; onTouch ignores events while
     * it is -1.
     */
    private var activeIndex = -1
    /**
     * Reused holder for the dragged point's current geo position; drawContent writes it and
     * pointAt returns it for the active index.
     */
    private val dragGeoPoint = GeoPoint(0.0, 0.0)

    /**
     * - the active index marks the point that is being moved
     * - the drag offset is added to its screen position when drawing the marker and the coordinate label
     */
    fun onPress(x: Float, y: Float, mapView: MapView): Boolean {
        // Clears any previous drag; when a marker is hit, its index and point become the drag
        // target and the selection.
        activeIndex = -1
        findPointAt(x, y, mapView)?.also {
            activeIndex = it.index
            selectedPoint = it.point as GeoPoint
            // trigger redraw at the press position
            setSpotVisible(true)
            draw(mapView, pressX, pressY)
            mapView.invalidate()
            // This return leaves onPress itself from inside the inline lambda, so false is
            // returned only when no marker was hit.
            return true
        }
        return false
    }

    /**
     * Always consumes the tap, and cancels any drag before handling it.
     */
    fun onTap(e: MotionEvent, mapView: MapView): Boolean {
        activeIndex = -1
        findPointAt(e.x, e.y, mapView)?.also {
            selectedPoint =
                if (selectedPoint == null || points.indexOf(selectedPoint) != it.index) {
                    it.point as GeoPoint
                } else {
                    null
                }
            mapView.refreshMap()
        } ?: run {
            // no point found --> add new point at screen position
            val gp = mapView.toGeoPoint(e.x, e.y, null)
            // The previous selection becomes the insert-after anchor; selectedPoint is set to the
            // converted point even when it is null, which clears the selection if conversion
            // fails.
            val old: GeoPoint? = selectedPoint
            selectedPoint = gp
            gp?.also {
                undoManager.execute(AddPointAction(mapView, it, old))
            }
        }
        return true
    }

    /**
     * Shows the dragged point's coordinates as a bubble at a fixed position near the top-right of
     * the view.
     */
    private fun drawTotalLabel(canvas: Canvas, mapView: MapView) {
        totalLabel.text = unitFormat.formatPoint(dragGeoPoint)
        totalLabel.drawBubble(canvas, ((mapView as View).width - labelOffset), labelMargin)
    }

    /**
     * Rebuilds labels on each call: p1 carries the previous screen point, and a segment gets a
     * label at its screen midpoint only when its on-screen length exceeds minLabelLength. The
     * distance shown is measured between geo points taken from pointAt, so a dragged endpoint uses
     * dragGeoPoint.
     */
    private fun drawSegmentLabels(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        if (points.size < 2) return
        val p1 = PointF2(0f, 0f)
        labels.clear()
        var prev: GeoPoint? = null
        points.forEachIndexed { idx, gPoint ->
            val next = pointAt(idx)
            toScreen(mapView, gPoint, matrix, tmpScreenPoint)
            // The first point only seeds p1 and prev; labels start from the second point.
            if (prev != null) {
                val screenDist = screenMath.screenDistance(p1, tmpScreenPoint)
                if (screenDist > minLabelLength) {
                    val d = distanceCalc.distance(prev!!, next)
                    createLabel(
                        screenMath.interpolate(p1, tmpScreenPoint, 0.5f, tmpMidPoint),
                        d
                    ).also { labels.add(it) }
                }
            }
            p1.setFromPoint(tmpScreenPoint)
            prev = next
        }

        // After the loop, p1 holds the last point's screen position, so this labels the closing
        // segment from the last point to the first, for areas with at least three points.
        if (type == OverlayKind.AREA) {
            if (points.size > 2) {
                val startPt = pointAt(0)
                val endPt = pointAt(points.size - 1)
                toScreen(mapView, points.first(), matrix, tmpScreenPoint)
                val screenDist = screenMath.screenDistance(p1, tmpScreenPoint)
                if (screenDist > minLabelLength) {
                    val d = distanceCalc.distance(endPt, startPt)
                    createLabel(
                        screenMath.interpolate(p1, tmpScreenPoint, 0.5f, tmpMidPoint),
                        d
                    ).also { labels.add(it) }
                }
            }
        }
        ErrorLog.logMessage("${labels.size} cached labels")
        // Draws from a copy of the label list rather than the list itself.
        labels.toList().forEach { label ->
            label.draw(canvas)
        }
    }

    /**
     * Only points inside the current view bounds are candidates. They are ordered with the
     * comparator referenced to the touched location, and the first one whose square of side
     * 2*touchSlop contains the touch wins. For example, with touchSlop 24 and a marker at
     * (100,200), touches within x 76..124 and y 176..224 hit it.
     */
    private fun findPointAt(
        x: Float,
        y: Float,
        mapView: MapView
    ): MapPointState? {
        if (points.isEmpty()) {
            return null
        }
        mapView.fillViewBounds(viewBounds)
        val list = ArrayList<GeoPoint>()
        for (gp in points) {
            if (viewBounds.containsGPoint(gp)) {
                list.add(gp)
            }
        }
        mapView.toGeoPoint(x, y, tmpGeoPoint)
        distanceComparator.setRefLatitude(tmpGeoPoint.latitude)
        distanceComparator.setRefLongitude(tmpGeoPoint.longitude)
        Collections.sort(list, distanceComparator)
        for (gp in list) {
            mapView.toScreenPoint(gp, tmpScreenPoint)
            val rect = RectF(tmpScreenPoint.x, tmpScreenPoint.y, tmpScreenPoint.x, tmpScreenPoint.y)
            rect.inset(-touchSlop.toFloat(), -touchSlop.toFloat())
            if (rect.contains(x, y)) {
                pressX = x.toInt()
                pressY = y.toInt()
                return MapPointState(gp).also {
                    // indexOf returns the first equal point, so for duplicate points this is the
                    // earliest one.
                    it.index = points.indexOf(gp)
                    it.x = pressX
                    it.y = pressY
                }
            }
        }
        return null
    }

    /**
     * During a drag, the active index maps to the live drag position instead of the stored point.
     */
    private fun pointAt(idx: Int) = if (activeIndex == idx) dragGeoPoint else points[idx]

    /**
     * -1 when nothing is selected or the selection is not in the list; otherwise the index of the
     * first equal point.
     */
    private val selectedIdx: Int
        get() = selectedPoint?.let { points.indexOf(it) } ?: -1

    /**
     * Handles only drags started by onPress; ACTION_DOWN is consumed so the following move and up
     * events arrive here.
     */
    fun onTouch(event: MotionEvent, mapView: MapView): Boolean {
        if (activeIndex == -1) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> {
                // The offset is relative to the press, not to the previous move event, so each
                // move replaces it.
                dragDx = event.x.toInt() - pressX
                dragDy = event.y.toInt() - pressY
                mapView.invalidate()
                draw(mapView, pressX + dragDx, pressY + dragDy)
                return true
            }
            MotionEvent.ACTION_UP -> {
                // The new position is the stored point's screen position plus the final offset,
                // converted back to geo; the tags of the old point are copied onto the new one.
                val point = points[activeIndex]
                val pt = PointF2(0f, 0f)
                mapView.toScreenPoint(point, pt)
                // calculate the new position of the original point
                pt.x = (pt.x + dragDx)
                pt.y = (pt.y + dragDy)
                mapView.toGeoPoint(pt.x, pt.y, null)?.also {
                    // setting the extras from the point which is being moved
                    it.copyTagsFrom(point)
                    // Drag state is cleared before the move runs, so the refresh it triggers draws
                    // the new point without the old offset; if the geo conversion yields null,
                    // none of this happens.
                    val idx = activeIndex
                    activeIndex = -1
                    dragDx = 0
                    dragDy = 0
                    pressX = 0
                    pressY = 0
                    // execute move action
                    undoManager.execute(MovePointAction(mapView, idx, it))
                    setSpotVisible(false)
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Moves the selected point by dx and dy screen pixels through an undoable move, keeping its
     * tags; it does nothing when no valid point is selected.
     */
    fun nudgeSelectedPoint(mapView: MapView, dx: Float, dy: Float) {
        val idx = selectedIdx
        val size = points.size
        if (idx != -1 && idx <= size - 1) {
            val point = points[idx]
            val pt = PointF2(0f, 0f)
            mapView.toScreenPoint(point, pt)
            // calculate the new position of the original point
            mapView.toGeoPoint(pt.x + dx, pt.y + dy, null)?.also {
                // setting the extras from the point which is being moved
                it.copyTagsFrom(point)
                // execute move action
                undoManager.execute(MovePointAction(mapView, idx, it))
            }
        }
    }

    /**
     * The current selection becomes the insert-after anchor, so successive calls extend the path
     * from the last added point.
     */
    fun addPoint(mapView: MapView, gp: GeoPoint) {
        val previous = selectedPoint
        undoManager.execute(AddPointAction(mapView, gp, previous))
        selectedPoint = gp
    }

    fun canUndo() = undoManager.canUndo

    fun canRedo() = undoManager.canRedo

    /**
     * Is there a pending action?
     */
    val isActionPending: Boolean
        get() = undoManager.canRedo

    /**
     * Is there an previous action to undo?
     */
    val isUndoEmpty: Boolean
        get() = undoManager.canUndo

    fun getTypeName(ctx: Context): String {
        return when(type) {
            OverlayKind.PATH -> ctx.getString(R.string.path)
            OverlayKind.AREA -> ctx.getString(R.string.area)
        }
    }

    /**
     * Fills and returns the given object instead of allocating a new one.
     */
    fun measure(reuse: Measurement): Measurement {
        val size = points.size
        return when(type) {
            OverlayKind.PATH -> {
                reuse.type = OverlayKind.PATH
                reuse.length = 0.0
                // A path needs at least two points to have a length; its area is always 0.
                if (size >= 2) reuse.length = GeoUtils.length(points)
                reuse.area = 0.0
                reuse
            }
            OverlayKind.AREA -> {
                reuse.type = OverlayKind.AREA
                // An area needs at least three points; with fewer, both area and length are 0.
                // Otherwise the length is the perimeter, which includes the closing segment.
                if (size < 3) {
                    reuse.area = 0.0
                    reuse.length = reuse.area
                } else {
                    reuse.area = areaCalc.getArea(points)
                    reuse.length = areaCalc.getPerimeter(points)
                }
                reuse
            }
        }
    }

    /**
     * Mutable result holder that measure fills in.
     */
    class Measurement() {
        var type: OverlayKind = OverlayKind.PATH
        var area: Double = 0.0
        var length: Double = 0.0
    }

    private val areaCalc = PolygonGeometry()
    private val distanceCalc = DistanceCalculator()
    private val screenMath = LineClipper()
    private val tmpMidPoint = PointF2(0f, 0f)
    private val labelColor = ContextCompat.getColor(ctx, R.color.geo_track_path_color)
    private val labelStrokeColor = Color.WHITE
    private val minLabelLength = ctx.resources.getDimension(DimenRes.minSegmentLabelLength)
    private val totalLabel = TextItem(ctx, "", ctx.resources.getDimension(R.dimen.trm_active_label_size),
        ContextCompat.getColor(ctx, R.color.trm_active_label_fg),
        ContextCompat.getColor(ctx, R.color.trm_active_label_bg),
        HAlign.LEFT, VAlign.CENTER
    )

    private val labelMargin = ctx.resources.getDimension(DimenRes.labelMargin)
    private val labelOffset = ctx.resources.getDimension(DimenRes.markerTouchSize)
    private val unitFormat = CoordFormatter.createFormatter(ctx)
    private val distanceFormatter = DistanceFormatter()
    private val labels = arrayListOf<PathLabel>()

    /**
     * A distance label placed at a fixed screen position, which is the segment midpoint when
     * created by createLabel.
     */
    class PathLabel(
        private var x: Float,
        private var y: Float,
        private var distance: Double,
        private val label: TextItem
    ) {
        constructor(p: PointF2, dist: Double, slb: TextItem) : this(p.x, p.y, dist, slb)

        // Draws the bubble at the stored position.
        fun draw(canvas: Canvas) {
            label.drawBubble(canvas, x, y)
        }
    }

    /**
     * Formats the distance as text and builds a bold label for it.
     */
    private fun createLabel(midPoint: PointF2, distance: Double): PathLabel {
        val labelStr = UnitFormatter.formatDistanceDecimal(distance, null, distanceFormatter)
            .format(context)
        // White and the path color are passed in the same positions that totalLabel uses for its
        // foreground and background colors.
        val label = TextItem(
            this.context,
            labelStr,
            this.context.resources.getDimension(R.dimen.segment_label_size),
            labelStrokeColor,
            labelColor
        )
        label.textPaint.typeface = Typeface.DEFAULT_BOLD
        return PathLabel(midPoint, distance, label)
    }
}
