/*
 * Draws a trail of recorded location fixes on the map, plus an icon at the first fix.
 * onLocationUpdate inserts each TrackPoint at the front, so history runs newest first. drawContent
 * reads at most the first 500 entries and skips those outside the visible area. It draws a point
 * only when it lies more than step pixels from the last drawn point: a dot when slow, or an arrow
 * turned to its bearing. Entries at index 490 and above fade out. onDrawExtras draws sample arrows
 * along a zig-zag sized to the canvas.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import app.util.LineClipper
import geo.BoundingBox
import geo.GeoPoint
import geo.Orientation
import geo.PointF2
import geo.TrackPoint
import kotlin.math.min
import render.MapDrawing

class TrackIconOverlay(ctx: Context, trailColor: Int, lineWidth: Float, trackIconStart: WaypointIcons.WaypointType) : MapOverlay(ctx) {

    private val history = ArrayList<TrackPoint>()
    private val currentPoint = PointF2()
    private val previousPoint = PointF2()
    private val visibleArea = BoundingBox()
    private val fadeEnabled = true
    /**
     * Set only by the first recorded fix and never updated, so the icon drawn there marks where
     * recording began.
     */
    private var lastFix: GeoPoint? = null
    private val interpolator = DecelerateInterpolator()

    private val step = ctx.resources.getDimensionPixelSize(R.dimen.track_icon_spacing)
    private val points by lazy { Array(4) { PointF2() } }
    private val engineState by lazy { LineClipper.State() }
    private val engine by lazy { LineClipper() }
    private var pathLength = 0.0
    /**
     * Squared screen spacing, measured from the last drawn point. With step 20 px this is 400, so
     * a point 15 px away (225) is skipped and one 25 px away (625) is drawn and becomes the new
     * anchor.
     */
    private val minDistSq = step * step
    /**
     * Tip at the origin, body toward +y, wings at ±6 and notch at 11 line widths back, so
     * rotations pivot on the tip.
     */
    private val arrowPath = Path().apply {
        moveTo(0f, 0f)
        lineTo(6f * lineWidth, 14f * lineWidth)
        lineTo(0f, 11f * lineWidth)
        lineTo(-6f * lineWidth, 14f * lineWidth)
        close()
    }
    /**
     * getIcon may return null, and the !! then makes construction throw.
     */
    private val trackIcon = WaypointIcons(ctx).getIcon(trackIconStart)!!
    private var radius: Float = 3f * lineWidth

    private val fillPaint = Paint().apply {
        color = trailColor
        style = Paint.Style.FILL
        isAntiAlias = true
        alpha = 255
    }

    /**
     * Drawn before fillPaint with the same shape, so its stroke and shadow form an outline around
     * each dot or arrow.
     */
    private val strokePaint = Paint().apply {
        color = ContextCompat.getColor(ctx, R.color.DarkGray)
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(R.dimen.outline_width)
        setShadowLayer(
            ctx.resources.getDimension(R.dimen.shadow_radius),
            ctx.resources.getDimension(R.dimen.shadow_dx),
            ctx.resources.getDimension(R.dimen.shadow_dy),
            ContextCompat.getColor(ctx, R.color.Black)
        )
    }

    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarger: MapDrawing.DrawTarget, matrix: Matrix?) {
        if (history.size >= 1) {

            mapView.getVisibleArea(visibleArea)

            val histSize = min(history.size, MAX_TRAIL_POINTS)

            // Only marks whether a visible point has been seen. The first visible point seeds
            // previousPoint and is not drawn itself.
            var prevTPt: GeoPoint? = null

            for (idx in 0 until histSize) {
                val trackPoint = history[idx]
                val geo = trackPoint.geoPoint
                if (visibleArea.containsGPoint(geo)) {
                    if (prevTPt != null) {
                        mapView.toScreenPoint(geo, currentPoint)
                        if (squaredDistanceBetween(previousPoint, currentPoint) > minDistSq) {

                            if (fadeEnabled) {
                                applyFade(strokePaint, idx)
                                applyFade(fillPaint, idx)
                            }

                            if (trackPoint.speed < 2f) {
                                canvas.drawCircle(currentPoint.x, currentPoint.y, radius, strokePaint)
                                canvas.drawCircle(currentPoint.x, currentPoint.y, radius, fillPaint)
                            } else {
                                canvas.save()
                                canvas.translate(currentPoint.x, currentPoint.y)
                                canvas.rotate(trackPoint.bearing)
                                canvas.drawPath(arrowPath, strokePaint)
                                canvas.drawPath(arrowPath, fillPaint)
                                canvas.restore()
                            }

                            previousPoint.x = currentPoint.x
                            previousPoint.y = currentPoint.y
                        }
                    } else {
                        mapView.toScreenPoint(geo, previousPoint)
                    }
                    prevTPt = geo
                }
            }

            if (lastFix != null && visibleArea.containsGPoint(lastFix!!)) {
                mapView.toScreenPoint(lastFix!!, currentPoint)
                trackIcon.drawAt(canvas, currentPoint)
            }
        }
    }

    private fun squaredDistanceBetween(p1: PointF2, p2: PointF2): Double {
        val xd = p2.x - p1.x
        val yd = p2.y - p1.y
        return (xd * xd + yd * yd).toDouble()
    }

    // the oldest points of the trail fade out, all others are drawn opaque
    private fun applyFade(p: Paint, idx: Int) {
        // DecelerateInterpolator's default curve is 1-(1-f)². Index 490 gives f 1.0 and alpha 255,
        // index 495 gives 0.5 and 191, and index 499 gives 0.1 and 48. Every drawn point resets
        // alpha, so no fade leaks into the next point.
        if (idx >= MAX_TRAIL_POINTS - FADE_POINTS) {
            val f = (MAX_TRAIL_POINTS - idx) / FADE_POINTS.toFloat()
            p.alpha = (255 * interpolator.getInterpolation(f)).toInt()
        } else {
            p.alpha = 255
        }
    }

    override fun onDrawExtras(canvas: Canvas) {
        // Draw sample arrows along a zig-zag path
        val w = canvas.width
        val h = canvas.height

        val startX = w / 2f
        val startY = h / 2f
        // For an 800×400 canvas, px = 25 and py = 100, which gives the points (25,375), (300,100),
        // (500,300) and (775,25).
        val px = min(startX, startY) / 8f
        val py = min(w, h) / 4f

        points[0].setXY(px, h - px)
        points[1].setXY(startX - py, startY - py)
        points[2].setXY(startX + py, startY + py)
        points[3].setXY(w - px, px)

        pathLength = engine.computeLength(points)

        var f = 0f

        // The do-while draws one arrow at distance 0 even on a zero-length path, then one every
        // step pixels along it.
        do {
            engine.sample(points, f, engineState)
            canvas.save()
            canvas.translate(engineState.point.x, engineState.point.y)
            canvas.rotate(engineState.angle.toFloat() + 90f)
            canvas.drawPath(arrowPath, strokePaint)
            canvas.drawPath(arrowPath, fillPaint)
            canvas.restore()
            f += step
        } while (f < pathLength)
    }

    override fun onLocationUpdate(loc: Location, orientation: Orientation?, moving: Boolean) {
        if (isVisible() && moving) {
            // A missing orientation gives azimuth 0. Fixes that arrive while hidden or not moving
            // are dropped, not buffered.
            val tPt = TrackPoint(loc, orientation?.azimuth ?: 0f)
            if (lastFix == null) lastFix = tPt.geoPoint
            history.add(0, tPt)
        }
    }

    /**
     * Only the fill changes; the outline stays DarkGray.
     */
    override fun setColor(color: Int) {
        fillPaint.color = color
    }

    /**
     * Only the fill paint gets the width; strokePaint keeps its dimension-based width.
     */
    override fun setStrokeWidth(width: Float) {
        fillPaint.strokeWidth = width
    }

    companion object {
        private const val MAX_TRAIL_POINTS = 500
        private const val FADE_POINTS = 10
    }
}
