/*
 * Draws a route as a circle at every point, with a straight line joining each point to the one
 * before it. setPoints replaces the list; passing null or an empty list draws nothing.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import geo.GeoPoint2
import geo.PointF2

/**
 * Overlay that draws a list of points connected by lines.
 *
 * @param ctx The hosting context.
 */
class RouteOverlay(ctx: Context) : MapOverlay() {

    private var points: List<GeoPoint2>? = null

    //paint for the lines
    private val linePaint = Paint().apply {
        this.isAntiAlias = true
        this.color = ContextCompat.getColor(ctx, R.color.e)
        this.style = Paint.Style.STROKE
        this.strokeWidth = ctx.resources.getDimension(R.dimen.g)
    }

    //paint for the circles at the points
    private val pointPaint = Paint().apply {
        this.color = ContextCompat.getColor(ctx, R.color.a0)
    }

    private val pointRadius = ctx.resources.getDimension(R.dimen.p)

    /**
     * Reused buffers: currPoint receives each point's pixel position, and prevPoint keeps the one
     * before it for the connecting line.
     */
    private val prevPoint = geo.PointF2()
    private val currPoint = geo.PointF2()

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val l = points ?: return
        if (l.isEmpty()) return

        var i = 0
        l.forEach { p ->
            mapView.toPixel(p, currPoint)

            c.drawCircle(currPoint.x, currPoint.y, pointRadius, pointPaint)

            // The first point (i = 0) has no predecessor, so only its circle is drawn. Every later
            // point also gets a line drawn over both circles.
            if (i++ > 0) {
                c.drawLine(prevPoint.x, prevPoint.y, currPoint.x, currPoint.y, linePaint)
            }
            prevPoint.setFromPoint(currPoint)
        }
    }

    fun setPoints(points: List<GeoPoint2>?) {
        this.points = points
    }
}
