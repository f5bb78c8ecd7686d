package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import app.overlay.MapOverlay.DrawTarget
import app.util.LineClipper
import appres.ColorRes
import appres.CommonStrings
import appres.DimenRes
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ui.TextLabel
import geo.BoundingBox
import geo.GeoPoint
import geo.PointF2
import kotlin.math.abs
import java.util.Comparator

/**
 * Overlay which marks a [BoundingBox] on the map.
 *
 * @param ctx A [Context]
 * @param bbox the [BoundingBox]
 * @param labelText a optional label text for the bounding box
 * @param color the color to use for the overlay
 */
class BoundingBoxOverlay @JvmOverloads constructor(
    ctx: Context,
    private var bbox: BoundingBox? = null,
    labelText: String? = null,
    color: Int = Color.parseColor("#cc0000cc")
) : MapOverlay() {

    private val outlinePaint: Paint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(DimenRes.bbox_stroke_width)
        style = Paint.Style.STROKE
        this.color = color
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    private val maskPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        this.color = Color.WHITE
    }

    private val scratchPoint3 = PointF2()
    private val screenRect = RectF()
    private val cornerA = GeoPoint()
    private val cornerB = GeoPoint()
    private val spareA = GeoPoint()
    private val spareB = GeoPoint()
    private val pointBuffer = FloatArray(2)
    private var mode: DrawMode = DrawMode.CONTOUR
    private val tmpVector = LineClipper()
    private val canvasMatrix = Matrix()
    private val matrixPoint = FloatArray(2)
    private val clipPath = Path()
    private val screenA = PointF2()
    private val screenB = PointF2()
    private val screenC = PointF2()
    private val screenD = PointF2()

    private val distanceComparator = DistanceComparator()

    private val label = TextLabel(
        ctx,
        labelText,
        ctx.resources.getDimension(DimenRes.bbox_label_text_size),
        Color.BLACK,
        ContextCompat.getColor(ctx, ColorRes.label_background)
    )


    private class DistanceComparator internal constructor() : Comparator<PointF2> {

        private var originX = 0f
        private var originY = 0f

        internal fun compareDistance(lhs: PointF2, rhs: PointF2): Int {
            val dx1 = abs(lhs.x - originX)
            val dy1 = abs(lhs.y - originY)
            val d1 = (dx1 * dx1 + dy1 * dy1)
            val dx2 = abs(rhs.x - originX)

            val dy2 = abs(rhs.y - originY)
            val d2 = (dx2 * dx2 + dy2 * dy2)
            return d1.compareTo(d2)
        }

        override fun compare(lhs: PointF2, rhs: PointF2): Int {
            return compareDistance(lhs, rhs)
        }
    }

    /**
     * Get a label for this layer.
     *
     * @param ctx A Context
     * @return A label string for this layer.
     */
    override fun getLabel(ctx: Context): String {
        return ctx.getString(CommonStrings.bounding_box)
    }

    private fun drawContour(canvas: Canvas, mapView: MapView) {
        bbox?.also {
            val n = it.north
            val e = it.east
            val s = it.south
            val w = it.west
            mapView.geoToScreen(n, w, scratchPoint3, true)
            val nwX = scratchPoint3.x
            val nwY = scratchPoint3.y

            mapView.geoToScreen(n, e, scratchPoint3, true)
            val neX = scratchPoint3.x
            val neY = scratchPoint3.y

            mapView.geoToScreen(s, w, scratchPoint3, true)
            val swX = scratchPoint3.x
            val swY = scratchPoint3.y

            mapView.geoToScreen(s, e, scratchPoint3, true)
            val seX = scratchPoint3.x
            val seY = scratchPoint3.y

            canvas.drawLine(nwX, nwY, neX, neY, outlinePaint)
            canvas.drawLine(neX, neY, seX, seY, outlinePaint)
            canvas.drawLine(seX, seY, swX, swY, outlinePaint)
            canvas.drawLine(swX, swY, nwX, nwY, outlinePaint)

            val lText = label.text
            if (lText != null && !lText.isBlank()) {
                screenRect[nwX, nwY, seX] = seY
                label.drawBubble(canvas, screenRect.centerX(), screenRect.centerY())
            }
        }
    }

    private fun drawMask(canvas: Canvas, mapView: MapView) {
        bbox?.also {
            val nwPt = it.getNorthWestPoint(cornerA)
            val sePt = it.getSouthEastPoint(cornerB)
            mapView.geoPointToScreen(nwPt, scratchPoint3)
            screenRect.left = scratchPoint3.x
            screenRect.top = scratchPoint3.y
            mapView.geoPointToScreen(sePt, scratchPoint3)
            screenRect.right = scratchPoint3.x
            screenRect.bottom = scratchPoint3.y

            val mvWidth = (mapView as View).width
            val mvHeight = mapView.getHeight()

            val top = screenRect.top
            val bottom = screenRect.bottom
            val left = screenRect.left
            val right = screenRect.right

            matrixPoint[1] = 0f
            matrixPoint[0] = 0f
            canvas.getMatrix(canvasMatrix)
            canvasMatrix.mapPoints(matrixPoint)

            canvas.drawRect(-matrixPoint[0], -matrixPoint[1], mvWidth - matrixPoint[0], top, maskPaint)
            canvas.drawRect(-matrixPoint[0], bottom, mvWidth - matrixPoint[0], mvHeight - matrixPoint[1], maskPaint)
            canvas.drawRect(-matrixPoint[0], top, left, bottom, maskPaint)
            canvas.drawRect(right, top, mvWidth - matrixPoint[0], bottom, maskPaint)
        }
    }

    /**
     * Draw the map overlay using the given [Canvas].
     *
     * @param canvas The [Canvas] to use for drawing.
     * @param mapView The [MapView] on which to draw the overlay.
     */
    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        when (mode) {
            DrawMode.MASK -> drawMask(canvas, mapView)
            DrawMode.CONTOUR -> drawContour(canvas, mapView)
        }
    }

    /**
     * Set a new [BoundingBox].
     *
     * @param bbox the [BoundingBox]
     */
    fun setBbox(bbox: BoundingBox) {
        synchronized(bbox) { this.bbox = bbox }
    }

    /**
     * Set a new text label.
     *
     * @param txt the text to set
     */
    fun setText(txt: String?){
        label.text = txt
    }

    /**
     * Set the color of the mask drawn around the bounding box.
     *
     * @param color the [Color] to use for the mask
     */
    fun setColor(color: Int) {
        maskPaint.color = color
    }

    /**
     * Set the draw mode for the box.
     *
     * @param mode the [DrawMode] to use
     */
    fun setMode(mode: DrawMode) {
        this.mode = mode
    }

    enum class DrawMode {
        CONTOUR,
        MASK
    }
}
