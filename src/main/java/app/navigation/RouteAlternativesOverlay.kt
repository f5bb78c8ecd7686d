/*
 * Draws a list of route results as polylines on the map canvas. setRoutes stores a copy and resets
 * the highlight to the first route, and setSelectedIndex picks another. Each draw paints every
 * unselected route in grey first, then the selected one, so the highlight lies on top.
 */
package app.navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import app.overlay.MapOverlay
import com.miberen.mapapp.MapView
import geo.PointF2
import geo.RouteResult

/**
 * Draws the alternative routes of a route calculation: the others in grey, the selected one on
 * top in the route color.
 */
class RouteAlternativesOverlay(ctx: Context) : MapOverlay() {

    private val density = ctx.resources.displayMetrics.density

    private val otherPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = 5f * density
        color = Color.argb(0xaa, 0x80, 0x80, 0x80)
    }

    /**
     * Paint's copy constructor takes over antialiasing, stroke style, cap and join, so only width
     * and color differ.
     */
    private val selectedPaint = Paint(otherPaint).apply {
        strokeWidth = 6f * density
        color = Color.argb(0xdd, 0x33, 0x66, 0xcc)
    }

    private var routes: List<RouteResult> = emptyList()

    private var selected = 0

    private val path = Path()
    private val point = PointF2()

    fun setRoutes(routes: List<RouteResult>) {
        this.routes = ArrayList(routes)
        selected = 0
    }

    /**
     * Selects the alternative to highlight; null keeps the first one.
     */
    fun setSelectedIndex(index: Int?) {
        selected = index ?: 0
    }

    private fun drawRoute(c: Canvas, mapView: MapView, route: RouteResult, paint: Paint) {
        path.reset()
        var first = true
        for (gp in route.routeSettlePoints) {
            // Points for which toPixel returns null are skipped; the line then runs straight from
            // the previously drawn point to the next one.
            mapView.toPixel(gp, point) ?: continue
            if (first) {
                path.moveTo(point.x, point.y)
                first = false
            } else {
                path.lineTo(point.x, point.y)
            }
        }
        c.drawPath(path, paint)
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        routes.forEachIndexed { i, r ->
            if (i != selected) drawRoute(c, mapView, r, otherPaint)
        }
        // An index outside the list draws no highlight, and every route stays grey.
        routes.getOrNull(selected)?.let { drawRoute(c, mapView, it, selectedPaint) }
    }
}
