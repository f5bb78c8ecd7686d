package app.overlay

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.miberen.mapapp.MapView
import geo.BoundingBox
import geo.GeoPoint
import kotlin.math.abs

/**
 * A box on the screen that marks the area to keep (e.g. the area of a tile download): outside
 * the box the map is masked, the frame has handles at its corners, and a corner or edge can be
 * dragged. [state] is the box in view pixels.
 *
 * @param lineWidth Width of the frame in pixels.
 * @param maskColor Color laid over the map outside the box.
 * @param frameColor Color of the frame and the handles.
 * @param handleRadius Radius of the corner handles (and the touch slop of the edges).
 */
class TrimBBoxOverlay(lineWidth: Int, maskColor: Int, frameColor: Int, private val handleRadius: Float) :
    MapOverlay() {

    /** The box in view pixels; empty until the view size is known. */
    val state = RectF()

    private var padLeft = 0f
    private var padTop = 0f
    private var padRight = 0f
    private var padBottom = 0f

    private var boundsSet = false

    /** Edges being dragged: bit 1 left, 2 top, 4 right, 8 bottom. */
    private var dragEdges = 0

    private var lastX = 0f
    private var lastY = 0f

    /** The map view the box was last drawn on or touched in; [bounds] converts with it. */
    private var boxMapView: MapView? = null

    /** The box as a geographic [BoundingBox], or null while it has no size or no map view. */
    val bounds: BoundingBox?
        get() {
            val mv = boxMapView ?: return null
            if (state.isEmpty) return null
            return BoundingBox.fromPoints(
                GeoPoint().also { mv.screenToGeo(state.left, state.top, it) },
                GeoPoint().also { mv.screenToGeo(state.right, state.bottom, it) }
            )
        }

    private val maskPaint = Paint().apply {
        color = maskColor
        style = Paint.Style.FILL
    }

    private val framePaint = Paint().apply {
        color = frameColor
        style = Paint.Style.STROKE
        strokeWidth = lineWidth.toFloat()
        isAntiAlias = true
    }

    private val handlePaint = Paint().apply {
        color = frameColor
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    /**
     * Sets the box.
     */
    fun setBounds(rect: RectF) {
        state.set(rect)
        boundsSet = true
    }

    /**
     * Sets the distances of the box from the view edges; the box is placed again.
     */
    fun setPadding(left: Float, top: Float, right: Float, bottom: Float) {
        padLeft = left
        padTop = top
        padRight = right
        padBottom = bottom
        boundsSet = false
    }

    private fun ensureBounds(w: Float, h: Float) {
        if (!boundsSet && w > 0f && h > 0f) {
            state.set(padLeft, padTop, w - padRight, h - padBottom)
            boundsSet = true
        }
    }

    /**
     * Drags the edge or corner near the touch. Returns true while the touch belongs to the box.
     */
    fun handleTouch(e: MotionEvent, mapView: MapView): Boolean {
        val view = mapView as? View ?: return false
        boxMapView = mapView
        ensureBounds(view.width.toFloat(), view.height.toFloat())
        val x = e.x
        val y = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragEdges = 0
                val inY = y > state.top - handleRadius && y < state.bottom + handleRadius
                val inX = x > state.left - handleRadius && x < state.right + handleRadius
                if (inY && abs(x - state.left) < handleRadius) dragEdges = dragEdges or 1
                if (inX && abs(y - state.top) < handleRadius) dragEdges = dragEdges or 2
                if (inY && abs(x - state.right) < handleRadius) dragEdges = dragEdges or 4
                if (inX && abs(y - state.bottom) < handleRadius) dragEdges = dragEdges or 8
                lastX = x
                lastY = y
                return dragEdges != 0
            }

            MotionEvent.ACTION_MOVE -> {
                if (dragEdges == 0) return false
                val dx = x - lastX
                val dy = y - lastY
                val min = handleRadius * 2
                if (dragEdges and 1 != 0) state.left = (state.left + dx).coerceIn(0f, state.right - min)
                if (dragEdges and 2 != 0) state.top = (state.top + dy).coerceIn(0f, state.bottom - min)
                if (dragEdges and 4 != 0) state.right = (state.right + dx).coerceIn(state.left + min, view.width.toFloat())
                if (dragEdges and 8 != 0) state.bottom = (state.bottom + dy).coerceIn(state.top + min, view.height.toFloat())
                lastX = x
                lastY = y
                view.invalidate()
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val consumed = dragEdges != 0
                dragEdges = 0
                return consumed
            }
        }
        return false
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        boxMapView = mapView
        val w = c.width.toFloat()
        val h = c.height.toFloat()
        ensureBounds(w, h)
        if (state.isEmpty) return
        // mask outside the box
        c.drawRect(0f, 0f, w, state.top, maskPaint)
        c.drawRect(0f, state.bottom, w, h, maskPaint)
        c.drawRect(0f, state.top, state.left, state.bottom, maskPaint)
        c.drawRect(state.right, state.top, w, state.bottom, maskPaint)
        c.drawRect(state, framePaint)
        c.drawCircle(state.left, state.top, handleRadius, handlePaint)
        c.drawCircle(state.right, state.top, handleRadius, handlePaint)
        c.drawCircle(state.left, state.bottom, handleRadius, handlePaint)
        c.drawCircle(state.right, state.bottom, handleRadius, handlePaint)
    }
}
