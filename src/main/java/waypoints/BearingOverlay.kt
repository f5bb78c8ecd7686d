/*
 * Draws a ray from a stored geographic start point along a compass bearing, corrected for map
 * rotation. Nothing is drawn until setBearing gives a start, and onReset clears it.
 */
package waypoints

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
 * Overlay that draws a line from a start point in a bearing (degrees from north) across the view.
 */
class BearingOverlay(ctx: Context) : MapOverlay() {

    private var start: GeoPoint? = null
    private var bearing = 0f
    private val tmpPoint = PointF2()

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.parseColor("#ffcc3333")
        strokeWidth = 2f * ctx.resources.displayMetrics.density
    }

    fun setBearing(start: GeoPoint?, bearingDegrees: Float) {
        this.start = start
        this.bearing = bearingDegrees
    }

    override fun onReset() {
        start = null
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val p = start ?: return
        toScreen(mapView, p, matrix, tmpPoint)
        // Width plus height exceeds the canvas diagonal, so a ray from any on-screen start runs
        // past the edge.
        val length = (c.width + c.height).toFloat()
        // Screen y grows downward: a bearing of 0 with no rotation gives dx 0 and dy -length (up),
        // and 90 points right.
        val rad = Math.toRadians((bearing - mapView.getMapRotation()).toDouble())
        val x1 = tmpPoint.x + (Math.sin(rad) * length).toFloat()
        val y1 = tmpPoint.y - (Math.cos(rad) * length).toFloat()
        c.drawLine(tmpPoint.x, tmpPoint.y, x1, y1, paint)
    }
}
