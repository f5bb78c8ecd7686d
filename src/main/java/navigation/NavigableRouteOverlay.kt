/*
 * Draws the route being navigated: points up to the route's currentIndex in a faded copy of the
 * line paint, the rest in the full line paint, and a ringed marker at the point set by update. The
 * faded paint is rebuilt from the line paint whenever the color or width changes. handleTouch
 * selects the route when a press lands within a tolerance of any segment, and getSelectedRoute
 * reports it. It uses the map view remembered by the last drawContent, so taps before the first
 * draw are ignored.
 */
package navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import app.navigation.NavRoute
import app.overlay.MapOverlay
import com.miberen.mapapp.MapView
import geo.GeoPoint
import geo.PointF2

/**
 * Overlay that draws the route being navigated: the part already passed faded, the rest in the
 * route color, and a marker at the point on the route the user is heading to.
 * A touch close to the route line selects the route.
 */
class NavigableRouteOverlay(ctx: Context) : MapOverlay() {

    private val density = ctx.resources.displayMetrics.density

    private var route: NavRoute? = null
    private var nextPoint: GeoPoint? = null
    private var selected = false

    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = getDefaultColor(ctx)
        strokeWidth = 6f * density
    }

    /**
     * Starts as a copy of linePaint; updatePassedPaint keeps it in step afterwards.
     */
    private val passedPaint = Paint(linePaint)

    private val markerPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    private val path = Path()
    private val passedPath = Path()
    private val tmpPoint = PointF2()

    init {
        updatePassedPaint()
    }

    /**
     * Must run after every change to linePaint, or the passed part keeps the old color or width.
     */
    private fun updatePassedPaint() {
        passedPaint.set(linePaint)
        // One third of the line's alpha, e.g. 255 becomes 85.
        passedPaint.alpha = linePaint.alpha / 3
    }

    fun setColor(color: Int) {
        linePaint.color = color
        updatePassedPaint()
    }

    fun setLineColor(color: Int) = setColor(color)

    fun setLineWidth(width: Float) {
        linePaint.strokeWidth = width
        updatePassedPaint()
    }

    fun setNavigationRoute(navRoute: NavRoute?) {
        route = navRoute
        // A new route clears the marker and the selection from the previous one.
        nextPoint = null
        selected = false
    }

    fun setRoute(navRoute: NavRoute?) = setNavigationRoute(navRoute)

    fun getRoute(): NavRoute? = route

    /** The route, when the last touch selected it. */
    fun getSelectedRoute(): NavRoute? = if (selected) route else null

    /** Takes the navigation progress of [info] for the next drawing. */
    fun update(info: NavigationUpdateInfo) {
        nextPoint = info.getNextInstruction()
    }

    override fun onReset() {
        route = null
        nextPoint = null
        selected = false
    }

    override fun handleTouch(event: MotionEvent): Boolean {
        // Any press clears the selection first, even when it then misses the route or the overlay
        // is hidden.
        if (event.action == MotionEvent.ACTION_DOWN) selected = false
        if (!isVisible || event.action != MotionEvent.ACTION_DOWN) return false
        // mapView is only known once drawContent has run.
        val mv = mapView ?: return false
        val r = route ?: return false
        // Half the stroke plus 12 dp: with density 2 and a 12 px stroke, 6 + 24 = 30 px.
        val tolerance = linePaint.strokeWidth / 2 + 12f * density
        var prevX = 0f
        var prevY = 0f
        for ((i, p) in r.points.withIndex()) {
            mv.toPixel(p, tmpPoint)
            // Point 0 only starts the first segment; each later point is tested with the segment
            // from its predecessor.
            if (i > 0 && distanceToSegment(event.x, event.y, prevX, prevY, tmpPoint.x, tmpPoint.y) <= tolerance) {
                selected = true
                return true
            }
            prevX = tmpPoint.x
            prevY = tmpPoint.y
        }
        return false
    }

    private var mapView: MapView? = null

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        this.mapView = mapView
        val r = route ?: return
        val points = r.points
        // A route with fewer than two points has no segment to draw.
        if (points.size < 2) return
        val currentIndex = r.currentIndex

        path.reset()
        passedPath.reset()
        for ((i, p) in points.withIndex()) {
            toScreen(mapView, GeoPoint(p.latitude, p.longitude), matrix, tmpPoint)
            // With 5 points and currentIndex 2, the passed path takes points 0 to 2.
            if (i <= currentIndex && currentIndex > 0) {
                if (i == 0) passedPath.moveTo(tmpPoint.x, tmpPoint.y) else passedPath.lineTo(tmpPoint.x, tmpPoint.y)
            }
            // The remaining path takes points 2 to 4, sharing point 2 so both parts join; an index
            // of 0 or less puts the whole route here.
            if (i >= currentIndex || currentIndex <= 0) {
                if (path.isEmpty) path.moveTo(tmpPoint.x, tmpPoint.y) else path.lineTo(tmpPoint.x, tmpPoint.y)
            }
        }
        // The passed part is drawn first, so the remaining route covers it where they meet.
        c.drawPath(passedPath, passedPaint)
        c.drawPath(path, linePaint)

        nextPoint?.let {
            toScreen(mapView, it, matrix, tmpPoint)
            // Outer disc in the route color with the stroke width as radius, inner white disc at
            // 60 percent of that.
            val radius = linePaint.strokeWidth
            c.drawCircle(tmpPoint.x, tmpPoint.y, radius, linePaint)
            c.drawCircle(tmpPoint.x, tmpPoint.y, radius * 0.6f, markerPaint)
        }
    }

    private fun distanceToSegment(px: Float, py: Float, x0: Float, y0: Float, x1: Float, y1: Float): Float {
        val dx = x1 - x0
        val dy = y1 - y0
        val len2 = dx * dx + dy * dy
        // t is the projection onto the segment, clamped to its ends; a zero-length segment
        // measures to its start. For point (5,5) and segment (0,0)-(10,0), t = 0.5 and the
        // distance is 5.
        val t = if (len2 == 0f) 0f else (((px - x0) * dx + (py - y0) * dy) / len2).coerceIn(0f, 1f)
        val cx = x0 + t * dx - px
        val cy = y0 + t * dy - py
        return Math.sqrt((cx * cx + cy * cy).toDouble()).toFloat()
    }

    companion object {
        /** Default color of the navigated route. */
        @JvmStatic
        fun getDefaultColor(ctx: Context): Int = Color.parseColor("#cc1565c0")
    }
}
