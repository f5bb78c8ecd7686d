/*
 * Draws a filled and outlined circle around the point given to setCircle, converting the radius
 * from meters to screen pixels with the map's current scale on each draw. Nothing is drawn while
 * no center is set, including after onReset.
 */
package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.overlay.MapOverlay
import com.miberen.mapapp.MapView
import geo.GeoPoint
import geo.PointF2

/**
 * Overlay that draws a circle of a radius in meters around a marked point.
 */
class CircleOverlay(ctx: Context) : MapOverlay() {

    private var center: GeoPoint? = null
    private var radiusMeters = 0.0
    private val tmpPoint = PointF2()

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.parseColor("#ff3333cc")
        strokeWidth = 2f * ctx.resources.displayMetrics.density
    }

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.parseColor("#223333cc")
    }

    fun setCircle(center: GeoPoint?, radiusMeters: Double) {
        this.center = center
        this.radiusMeters = radiusMeters
    }

    /**
     * Only the center is cleared; the old radius stays until the next setCircle.
     */
    override fun onReset() {
        center = null
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val p = center ?: return
        val mpp = mapView.getMetersPerPixel()
        // A zero or negative scale would make the pixel radius infinite or negative, so drawing
        // stops.
        if (mpp <= 0.0) return
        toScreen(mapView, p, matrix, tmpPoint)
        // Example: 500 m at 2.5 meters per pixel gives a radius of 200 px.
        val r = (radiusMeters / mpp).toFloat()
        c.drawCircle(tmpPoint.x, tmpPoint.y, r, fillPaint)
        // The outline is drawn after the fill so it lies on top.
        c.drawCircle(tmpPoint.x, tmpPoint.y, r, strokePaint)
    }
}
