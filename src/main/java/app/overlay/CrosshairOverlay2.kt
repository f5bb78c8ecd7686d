/*
 * Marks a target latitude and longitude with a horizontal and a vertical line across the whole
 * view, crossing at the target's screen position, plus a two-tone ring around it. Nothing is drawn
 * until setTarget runs, either from the constructor when hasTarget is true or later, and no method
 * turns the marker off again. Each draw converts the target into the reused screenPoint before
 * drawing the lines and rings.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.res.AppRes
import com.miberen.mapapp.MapView
import geo.PointF2

class CrosshairOverlay2(
    ctx: Context,
    hasTarget: Boolean = false,
    lat: Double = .0,
    lon: Double = .0
) : MapOverlay() {

    /**
     * Starts false and only setTarget sets it true.
     */
    private var active = false

    private val ringPaint: Paint
    private val gridPaint: Paint

    private val outercolor: Int
    private val innercolor: Int

    private var targetLat = .0
    private var targetLon = .0

    private val screenPoint = PointF2(0f, 0f)

    private var radius: Float
    private val innerStrokeWidth: Float
    private val outerStrokeWidth: Float

    init {
        ringPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#cc3333cc")
            isAntiAlias = true
        }

        gridPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#88888888")
            strokeWidth = 1f
        }

        outercolor = Color.parseColor("#ccffffff")
        innercolor = Color.parseColor("#cc000000")

        val r = ctx.resources
        // The ring radius comes from the padding dimension.
        radius = r.getDimension(AppRes.DimenRes.padding)
        outerStrokeWidth = r.getDimension(AppRes.DimenRes.strokeWide)
        innerStrokeWidth = r.getDimension(AppRes.DimenRes.strokeThin)

        if (hasTarget) {
            setTarget(lat, lon)
        }
    }

    fun setTarget(lat: Double, lon: Double) {
        targetLat = lat
        targetLon = lon
        active = true
    }

    override fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        if (!active) return

        mapView.latLonToScreen(targetLat, targetLon, screenPoint, true)
        val view = mapView as View
        val w = view.width.toFloat()
        val h = view.height.toFloat()

        canvas.drawLine(0f, screenPoint.y, w, screenPoint.y, gridPaint)
        canvas.drawLine(screenPoint.x, 0f, screenPoint.x, h, gridPaint)

        // Both circles share ringPaint, so its width and color are reset before each one. The wide
        // light ring is drawn first and the thin dark ring on top, which leaves a dark circle
        // edged in light.
        ringPaint.apply {
            strokeWidth = outerStrokeWidth
            color = outercolor
        }
        canvas.drawCircle(screenPoint.x, screenPoint.y, radius, ringPaint)

        ringPaint.apply {
            strokeWidth = innerStrokeWidth
            color = innercolor
        }
        canvas.drawCircle(screenPoint.x, screenPoint.y, radius, ringPaint)
    }
}
