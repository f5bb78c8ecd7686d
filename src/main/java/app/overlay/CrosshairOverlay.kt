package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import app.overlay.MapOverlay.DrawTarget
import appres.DimenRes
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.MapView
import geo.GeoPoint
import kotlin.math.min

/**
 * A simple crosshair overlay.
 *
 * @param ctx A [Context]
 * @param formatter implementation of an objectto format coordinate values
 * @param innerStrokeWidth line width for the inner part of the crosshair
 * @param innerColor color for the inner part of the crosshair
 * @param outerStrokeWidth line width for the outer part of the crosshair
 * @param outerColor color for the outer part of the crosshair
 * @param textSize size of the label's text in pixel
 * @param align the label's text alignment
 * @param showBox if to show a box arount the coordinate label
 * @param labelY distance to the top of the screen in pixel for the label
 * @param showCoords if to show the coordinates
 */
class CrosshairOverlay(
    ctx: Context,
    private val formatter: CoordProvider?,
    innerStrokeWidth: Float,
    innerColor: Int,
    outerStrokeWidth: Float,
    outerColor: Int,
    private val showCoords: Boolean,
    private val labelY: Int,
    textSize: Float,
    align: Paint.Align?,
    private val showBox: Boolean
) : MapOverlay() {

    private var lastX = 0f

    private var lastY = 0f

    private var initialized = false
    private var viewWidth = 0

    private var viewHeight = 0

    private var centerX = 0f

    private var centerY = 0f

    private val innerPaint: Paint = Paint().apply {
        strokeWidth = innerStrokeWidth
        color = innerColor
    }

    private val outerPaint: Paint = Paint().apply {
        strokeWidth = outerStrokeWidth
        color = outerColor
        isAntiAlias = true
        strokeCap = Paint.Cap.ROUND
    }

    private val boxColor = Color.parseColor("#c8454545")

    private val scratchPoint2 = GeoPoint()

    private val edgeMarginPx: Int
    private val gapPx: Int
    private val armLengthPx: Int
    private var textPaint: Paint? = null
    private var textBounds: Rect? = null

    private var boxPaint: Paint? = null

    /**
     * A simple crosshair overlay.
     *
     * @param ctx A [Context]
     * @param innerStrokeWidth line width for the inner part of the crosshair
     * @param innerColor color for the inner part of the crosshair
     * @param outerStrokeWidth line width for the outer part of the crosshair
     * @param outerColor color for the outer part of the crosshair
     * @param textSize size of the label's text in pixel
     * @param align the label's text alignment
     * @param showBox if to show a box arount the coordinate label
     * @param labelY distance to the top of the screen in pixel for the label
     */
    @JvmOverloads
    constructor(
        ctx: Context,
        innerStrokeWidth: Float,
        innerColor: Int,
        outerStrokeWidth: Float,
        outerColor: Int,
        labelY: Int = 0,
        textSize: Float = 0f,
        align: Paint.Align? = null,
        showBox: Boolean = false
    ) : this(ctx, null, innerStrokeWidth, innerColor, outerStrokeWidth, outerColor, false, labelY, textSize, align, showBox)
    init {

        val res = ctx.resources
        edgeMarginPx = res.getDimensionPixelSize(DimenRes.crosshair_edge_margin)
        gapPx = res.getDimensionPixelSize(DimenRes.crosshair_gap)
        armLengthPx = res.getDimensionPixelSize(DimenRes.crosshair_arm_length)

        if (showCoords) {
            textPaint = Paint().apply {
                typeface = Typeface.MONOSPACE
                color = Color.parseColor("#fffcfcfc")
                textAlign = align
                isAntiAlias = true
                this.textSize = textSize
            }
            if (showBox) textBounds = Rect()
            boxPaint = Paint().apply {
                color = boxColor
                style = Paint.Style.FILL
            }
        }
        zIndex = 900
    }

    private fun drawCrossLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        canvas.drawLine(x1, y1, x2, y2, outerPaint)
        canvas.drawLine(x1, y1, x2, y2, innerPaint)
    }

    /**
     * Draw the map overlay using the given [Canvas].
     *
     * @param canvas The [Canvas] to use for drawing.
     * @param mapView The [MapView] on which to draw the overlay.
     */
    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (viewWidth == 0) {
            viewWidth = (mapView as View).width
            viewHeight = mapView.height
            centerX = viewWidth / 2.0f
            lastX = centerX
            centerY = viewHeight / 2.0f
            lastY = centerY

            initialized = true
        }

        if (showCoords && mapView.zoomLevel >= mapView.uniqueTileZoomLevel) {
            mapView.fillMapCenter(scratchPoint2)
            val coordStr: String = formatter?.format(scratchPoint2.latitude, scratchPoint2.longitude) ?: ""
            if (!showBox) {
                canvas.drawText(coordStr, centerX, labelY.toFloat(), textPaint!!)
            } else {
                textPaint!!.getTextBounds(coordStr, 0, coordStr.length, textBounds)
                val yTxtCenterPos = labelY + (textBounds!!.height() shr 1)
                canvas.drawRect(
                    3f,
                    labelY - textBounds!!.height() - 3f,
                    (textBounds!!.width() + 12).toFloat(),
                    labelY + textBounds!!.height() + 3f,
                    boxPaint!!
                )
                canvas.drawText(coordStr, 6f, yTxtCenterPos.toFloat(), textPaint!!)
            }
        }

        val maxVertLen = (min(viewWidth, viewHeight) shr 1) - gapPx - edgeMarginPx
        val vectorLen = min(armLengthPx, maxVertLen).toFloat()
        drawCrossLine(canvas, centerX - gapPx, centerY, centerX - gapPx - vectorLen, centerY)
        drawCrossLine(canvas, centerX + gapPx, centerY, centerX + gapPx + vectorLen, centerY)
        drawCrossLine(canvas, centerX, centerY - gapPx, centerX, centerY - gapPx - vectorLen)
        drawCrossLine(canvas, centerX, centerY + gapPx, centerX, centerY + gapPx + vectorLen)

        canvas.drawPoint(centerX, centerY, outerPaint)
        canvas.drawPoint(centerX, centerY, innerPaint)
    }

    /**
     * Get the center coordinates of the crosshair.
     *
     * @param pt A [Point] object to write the coordinates to.
     * @return  A [Point] object with the center coordinates of the crosshair.
     */
    fun fillCenter(pt: Point?): Point {
        val rpt = pt ?: Point()
        rpt.set(lastX.toInt(), lastY.toInt())
        return rpt
    }

    /** If the crosshair has been initialized. */
    val isInitialized: Boolean
        get() = initialized
}
