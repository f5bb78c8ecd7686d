package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.ContextCompat
import geo.MapBounds
import geo.PointF2
import app.overlay.MapOverlay
import android.graphics.Color
import res.CommonDimenRes

/**
 * Generic route overlay.
 *
 * @param ctx Context
 */
abstract class RouteOverlay2 protected constructor(ctx: Context) : MapOverlay() {

    private val appContext: Context = ctx.applicationContext

    val drawStyle = MapBounds()

    val startPoint = PointF2(0f, 0f)
    val endPoint = PointF2(0f, 0f)

    private val path: Path = Path()

    open var baseWidth: Float = ctx.resources.getDimension(CommonDimenRes.routeBaseWidth)
        set(value) {
            field = value
            highlightWidth = 5f * value
            tickWidth = 2.5f * value
        }

    var highlightWidth: Float = 5f * baseWidth

    var tickWidth: Float = 2.5f * baseWidth

    val startColor: Int = ContextCompat.getColor(ctx, ColorRes.routeStart)
    val endColor: Int = ContextCompat.getColor(ctx, ColorRes.routeEnd)
    val waypointColor: Int = ContextCompat.getColor(ctx, ColorRes.routeWaypoint)
    val labelColor: Int = ContextCompat.getColor(ctx, ColorRes.routeLabel)
    val lineColor: Int = ContextCompat.getColor(ctx, ColorRes.routeLine)
    val haloColor: Int = ContextCompat.getColor(ctx, ColorRes.routeHalo)
    val arrowColor: Int = ContextCompat.getColor(ctx, ColorRes.routeArrow)
    val markerColor: Int = ContextCompat.getColor(ctx, ColorRes.routeMarker)

    val iconRadius: Float = ctx.resources.getDimension(DimenRes.iconRadius)

    /** Text and background colors of the primary and the secondary labels (e.g. grid labels). */
    val labelTextColor: Int = Color.BLACK
    val labelBgColor: Int = Color.parseColor("#ccffffff")
    val secondaryTextColor: Int = Color.WHITE
    val secondaryBgColor: Int = Color.parseColor("#cc3333cc")

    /** Colors of the point markers: major points (ring and center) and the others. */
    val majorDotColor: Int = Color.parseColor("#cccc3333")
    val majorDotCenterColor: Int = Color.WHITE
    val dotColor: Int = Color.parseColor("#cc333333")

    /** Gap between labels and the edge of the view. */
    val labelInset: Float = 4f * ctx.resources.displayMetrics.density

    private val primaryPaint = Paint().apply {
        this.style = Paint.Style.STROKE
        this.color = lineColor
        this.strokeWidth = ctx.resources.getDimension(CommonDimenRes.lineStrokeWidth)
        this.isAntiAlias = true
    }

    private val haloPaint = Paint(primaryPaint).apply {
        this.color = haloColor
    }
    private val dashPaint = Paint(haloPaint).apply {
        val w = ctx.resources.getDimension(CommonDimenRes.lineStrokeWidth)
        pathEffect = DashPathEffect(floatArrayOf(w, w), 0f)
    }

    /**
     * @param style Line style (e.g. solid, dashed, ...)
     * @return The paint object to draw the line.
     */
    protected fun getPaint(style: Int): Paint {
        return when (style) {
            0 -> primaryPaint
            1 -> haloPaint
            else -> dashPaint
        }
    }

    open fun applyColor(color: Int) {
        primaryPaint.color = color
        haloPaint.color = color
        haloPaint.alpha = 204
        dashPaint.color = color
        dashPaint.alpha = 204
    }

    open fun applyStrokeWidth(width: Float) {
        primaryPaint.strokeWidth = width
        haloPaint.strokeWidth = width
        dashPaint.strokeWidth = width
        dashPaint.pathEffect = DashPathEffect(floatArrayOf(width, width), 0f)
    }

    fun drawSegment(canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float, style: Int) {

        val paint = getPaint(style)
        // styles below 3 are drawn as a plain line, the others as a path
        if (style < 3) {
            canvas.drawLine(x0, y0, x1, y1, paint)
        } else {
            path.reset()
            path.moveTo(x0, y0)
            path.lineTo(x1, y1)
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Draw the points with the given style.
     *
     * @param canvas Canvas.
     * @param pt0 View point 0
     * @param pt1 View point 1
     * @param style Line style Attr
     */
    fun drawLinePoints(canvas: Canvas, pt0: PointF2, pt1: PointF2, style: Int) {

        drawSegment(canvas, pt0.x, pt0.y, pt1.x, pt1.y, style)
    }
}
