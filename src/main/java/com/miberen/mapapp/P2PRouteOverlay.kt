/*
 * Draws one or more routes on the map: a line per route, spaced point markers, start and end
 * icons, and a selected point shown as a numbered disc joined to the current location by a dashed
 * line. Routes are kept as entries in a list that also serves as the lock for loading, drawing,
 * touch handling and queries. They come either from setRoute, which takes one point list, or from
 * loadRoutes, which reads each route id from RouteDatabase. Each entry with points gets a
 * TrackLevels object, which supplies the point list to draw at the current zoom. drawContent
 * refreshes the viewport bounds, draws every visible entry and then the selection, and keeps the
 * map view that touch hit tests need. saveState and restoreState carry the route ids and the
 * selected point across a Bundle.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.bulkdownload.RouteDatabase
import app.overlay.MapOverlay
import app.util.ColorUtil
import app.util.ErrorLog
import app.util.LineClipper
import app.util.TrackLevels
import com.miberen.mapapp.ui.DashEffects
import geo.GeoPoint
import geo.MapBounds
import geo.PointF2

class P2PRouteOverlay(
    ctx: Context,
    color: Int,
    strokeWidth: Float,
    trackIconStart: WaypointIcons.WaypointType = WaypointIcons.WaypointType.TrackStart,
    trackIconEnd: WaypointIcons.WaypointType = WaypointIcons.WaypointType.TrackEnd
) : MapOverlay(), TrackLevels.LevelsListener {

    /**
     * Per-route state. The single route from setRoute gets id -1. routePath stays null when there
     * are no points, legPath is set only by loadRoutes from contour points, and a route is drawn
     * only while visible is true.
     */
    private class RouteEntry(var color: Int) {
        var id: Long = 0
        var points: List<GeoPoint>? = null
        var pointCount: Int = 0
        var legPoints: List<GeoPoint>? = null
        var routePath: TrackLevels? = null
        var legPath: TrackLevels? = null
        var bounds: MapBounds? = null
        var visible: Boolean = true
    }

    private val context = ctx.applicationContext

    private val strokePaint = Paint()
    private val fillPaint = Paint()
    private val textPaint = Paint().apply {
        isAntiAlias = true
        textSize = ctx.resources.getDimension(R.dimen.textsize_normal)
        this.color = ContextCompat.getColor(ctx, R.color.app_default_marker_color)
        textAlign = Paint.Align.CENTER
    }
    private val dashPaint = Paint()
    private val textBounds = Rect()

    /**
     * Every method that walks or replaces this list synchronizes on it, because loading, drawing
     * and touch handling may run on different threads.
     */
    private val routes = ArrayList<RouteEntry>()
    /**
     * Reused scratch points, so that no objects are allocated per frame. tmpPoint3 holds the
     * screen position of the last marker drawn, for the spacing test.
     */
    private val tmpPoint = PointF2()
    private val tmpPoint2 = PointF2()
    private val path = Path()
    private val minRadius = ctx.resources.getDimension(R.dimen.p2p_route_stroke_width_min)

    /**
     * Refilled with the visible map area at the start of each drawContent. Until the next draw,
     * hitsPoint and drawSelection test against this stored area.
     */
    private val viewportFilter: MapBounds = MapBounds()
    private val pathRenderer = LineClipper()

    private var showStartIcon = true
    private var showEndIcon = true

    private val tmpPoint3 = PointF2()
    private val startIcon: WaypointIcons.MapIcon
    private val endIcon: WaypointIcons.MapIcon
    private val colors: IntArray

    /**
     * Both are set by setStrokeScale. For stroke width 10 and a smaller minRadius, the radius is
     * 9.5 and the spacing is 19.
     */
    private var pointRadius = 0f
    private var minSpacing = 0f
    private var simplifyEnabled = false

    private var location: Location? = null

    private var selectedPoint: GeoPoint? = null
    private var label: String? = null
    private var labelOffset: Int = 0
    private var labelRadius: Int = 0
    private var dragging: Boolean = false

    /**
     * Collects marker screen positions only while simplifyEnabled is true. They are then drawn as
     * connected segments instead of circles.
     */
    private val decimatedPoints = ArrayList<PointF2>()

    private val touchEnabled: Boolean = true
    /**
     * Stays -1 until a marker is grabbed, and keeps the last grabbed id after the drag ends.
     */
    private var selectedRouteId: Long = -1
    private val tmpRect = RectF()
    private val touchPoint = PointF2()
    private val touchSlop = ctx.resources.getDimension(R.dimen.p2p_route_touch_slop)

    /** Map view of the last draw, used for hit tests of touch events. */
    private var lastMapView: MapView? = null

    init {
        val icons = WaypointIcons(ctx)
        startIcon = icons.getIcon(trackIconStart)!!
        endIcon = icons.getIcon(trackIconEnd)!!

        colors = ctx.resources.getIntArray(R.array.p2p_line_colors)
        // The resource palette's first slot is replaced by the constructor color, so route 0 and
        // the paints share it.
        colors[0] = color

        strokePaint.isAntiAlias = true
        strokePaint.color = colors[0]
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = strokeWidth
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.setShadowLayer(
            ctx.resources.getDimension(R.dimen.route_stroke_shadow_radius),
            ctx.resources.getDimension(R.dimen.route_stroke_shadow_dx),
            ctx.resources.getDimension(R.dimen.route_stroke_shadow_dy),
            ContextCompat.getColor(ctx, R.color.route_stroke_shadow)
        )

        // An alpha of 174 out of 255 makes the marker fill about two thirds opaque.
        fillPaint.color = ColorUtil.withAlpha(colors[0], 174)
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        dashPaint.color = ContextCompat.getColor(ctx, R.color.tracklog_line_color)
        dashPaint.isAntiAlias = true
        dashPaint.pathEffect = DashEffects.createDashPathEffect(ctx.resources.getDimension(R.dimen.route_dash_stroke_width))

        // Marker size and spacing come only from the constructor width. A later setStrokeWidth
        // changes the line paint alone.
        setStrokeScale(strokeWidth)
        zIndex = 202
    }

    fun setLocation(loc: Location) {
        location = loc
    }

    fun setShowStartIcon(show: Boolean) {
        showStartIcon = show
    }

    fun setShowEndIcon(show: Boolean) {
        showEndIcon = show
    }

    /**
     * The label is the 1-based position of the point in the first route that contains it.
     * labelOffset (half the text height) moves the baseline down so the text sits centred on the
     * point. For text 20 px wide and 14 px high, the offset is 7 and the radius is max(10, 7) =
     * 10. Clearing the point to null leaves the previous offset and radius in place.
     */
    fun setSelectedPoint(p: GeoPoint?) {
        selectedPoint = p
        label = selectedPoint?.let { labelFor(it) }
        label?.let {
            textPaint.getTextBounds(it, 0, it.length, textBounds)
            labelOffset = textBounds.height() shr 1
            labelRadius = Math.max((textBounds.width() shr 1), labelOffset)
        }
    }

    fun setStrokeWidth(w: Float) {
        strokePaint.strokeWidth = w
    }

    /** Sets the color at the given palette index; index 0 is also applied to the first route and the paints. */
    fun setLineColor(index: Int, color: Int) {
        // Out-of-range indices are ignored. Routes other than the first keep the colors they were
        // given when loaded.
        if (index >= 0 && index < colors.size) {
            colors[index] = color
            if (index == 0) {
                if (routes.isNotEmpty()) {
                    routes[0].color = color
                }
                strokePaint.color = color
                fillPaint.color = ColorUtil.withAlpha(color, 174)
            }
        }
    }

    /**
     * The radius never drops below minRadius. Markers closer together than one diameter are
     * skipped while drawing.
     */
    private fun setStrokeScale(w: Float) {
        setPointRadius(Math.max(minRadius, w * 0.95f))
        minSpacing = 2 * pointRadius
    }

    /**
     * Replaces all routes with one entry in the palette's first color. Returns its bounds, or null
     * for an empty list, in which case nothing is drawn for it.
     */
    fun setRoute(routePoints: List<GeoPoint>): MapBounds? {
        synchronized(routes) {
            routes.clear()
            val re = RouteEntry(colors[0])
            re.id = -1
            re.points = routePoints
            re.pointCount = re.points?.size ?: 0
            re.legPoints = null
            re.bounds = if (re.pointCount > 0) {
                MapBounds.fromPointList(routePoints)
            } else null

            re.routePath = if (re.pointCount > 0) {
                TrackLevels().also { h ->
                    h.loadGPoints(routePoints, this)
                }
            } else {
                null
            }
            routes.add(re)

            return re.bounds

        }
    }

    /**
     * Null or empty ids return at once, leaving the current routes in place. Otherwise the list is
     * rebuilt in id order, and colors cycle through the palette.
     */
    fun loadRoutes(ids: LongArray?): MapBounds? {
        if (ids == null || ids.isEmpty()) return null
        var result: MapBounds? = null
        synchronized(routes) {
            routes.clear()
            val db = RouteDatabase.getInstance(context)

            for (index in ids.indices) {
                val id = ids[index]
                val re = RouteEntry(colorFor(index))
                re.id = id
                re.points = db.getRoutePoints(id)
                re.pointCount = re.points?.size ?: 0
                re.legPoints = db.getContourPoints(id)
                re.bounds = re.points?.let { MapBounds.fromPointList(it) }
                // A route line exists only for routes with points. A leg path is built whenever
                // contour points are returned, and when it is ready it is drawn in place of the
                // route line.
                re.routePath = if (re.pointCount > 0) {
                    TrackLevels().also { h ->
                        h.loadGPoints(re.points!!, this)
                    }
                } else {
                    null
                }
                re.legPath = re.legPoints?.let { pdg ->
                    TrackLevels().also { t ->
                        t.loadGPoints(pdg, this)
                    }
                }

                routes.add(re)
                // The result starts from the first non-null route bounds, and each later route's
                // bounds are unioned into it.
                val bounds = result
                if (bounds == null) {
                    result = re.bounds
                } else {
                    bounds.union(re.bounds)
                }
            }
        }

        return result
    }

    override fun onLevelsReady(pdg: TrackLevels) {

    }

    /**
     * Wraps around the palette. With four colors, index 5 gets colors[1].
     */
    private fun colorFor(index: Int): Int = colors[index % colors.size]

    /**
     * Returns -1 when no loaded route has the id.
     */
    fun getRouteColor(routeId: Long): Int {
        synchronized(routes) {
            routes.forEach { entry ->
                if (entry.id == routeId) return entry.color
            }
        }
        return -1
    }

    /** Toggle the visibility of a single route. Unknown ids are ignored. */
    fun setRouteVisible(routeId: Long, visible: Boolean) {
        synchronized(routes) {
            routes.forEach { entry ->
                if (entry.id == routeId) entry.visible = visible
            }
        }
    }

    /** Ids of all routes currently loaded into the overlay, in draw order. */
    fun getRouteIds(): List<Long> {
        val ids = ArrayList<Long>()
        synchronized(routes) {
            routes.forEach { ids.add(it.id) }
        }
        return ids
    }

    /** Number of routes currently loaded into the overlay. */
    fun getRouteCount(): Int = routes.size

    /** Whether the given route is currently visible. Unknown ids are reported as hidden. */
    fun isRouteVisible(routeId: Long): Boolean {
        synchronized(routes) {
            routes.forEach { entry ->
                if (entry.id == routeId) return entry.visible
            }
        }
        return false
    }

    /** Remove the given routes from the overlay. */
    @Synchronized
    fun removeRoutes(ids: List<Long>?) {
        // Takes the overlay's own lock as well as the routes lock. Removal is by id, so every
        // entry sharing an id goes.
        if (ids.isNullOrEmpty()) return
        val removed = HashSet<RouteEntry>()
        synchronized(routes) {
            routes.forEach { entry ->
                if (ids.contains(entry.id)) removed.add(entry)
            }
            routes.removeAll(removed)
        }
    }

    /** Id of the route whose endpoint marker was last grabbed, or -1. */
    fun getSelectedRouteId(): Long = selectedRouteId

    /**
     * Hit-test a touch event against the endpoint markers of all routes.
     * Returns `true` when the event was consumed (a marker was grabbed on ACTION_DOWN or
     * an ongoing drag was moved/ended).
     */
    override fun handleTouch(event: MotionEvent): Boolean {
        if (!isVisible) return false
        if (!touchEnabled || routes.isEmpty()) return false
        // On a press, each route's first marker and then its last marker are tested, in draw
        // order, and the first hit starts a drag. Moves are consumed only while dragging, and
        // release ends the drag.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                synchronized(routes) {
                    for (entry in routes) {
                        val path = entry.routePath ?: continue
                        if (!path.ready) continue
                        path.firstPoint?.let { p0 ->
                            dragging = hitsPoint(p0, event.x, event.y)
                            if (dragging) {
                                selectedRouteId = entry.id
                                return true
                            }
                        }
                        path.lastPoint?.let { p1 ->
                            dragging = hitsPoint(p1, event.x, event.y)
                            if (dragging) {
                                selectedRouteId = entry.id
                                return true
                            }
                        }
                    }
                }
                return false
            }
            MotionEvent.ACTION_MOVE -> return dragging
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    dragging = false
                    return true
                }
                return false
            }
            else -> return false
        }
    }

    /**
     * Fails before the first draw, since no map view is stored yet, and for points outside the
     * last viewport. The hit area is a square of half-side touchSlop around the marker. A marker
     * at (100, 200) with slop 24 accepts x 76–124 and y 176–224.
     */
    private fun hitsPoint(p: GeoPoint, x: Float, y: Float): Boolean {
        if (!viewportFilter.containsGPoint(p)) return false
        val mapView = lastMapView ?: return false
        mapView.toScreenPoint(p, touchPoint)
        tmpRect.set(touchPoint.getX(), touchPoint.getY(), touchPoint.getX(), touchPoint.getY())
        tmpRect.inset(-touchSlop, -touchSlop)
        return tmpRect.contains(x, y)
    }

    private fun setPointRadius(radius: Float) {
        this.pointRadius = radius
    }

    /**
     * Compares points with indexOf, so equality decides the match. Returns "?" when no route holds
     * the point.
     */
    private fun labelFor(p: GeoPoint): String {
        synchronized(routes) {
            routes.forEach { entry ->
                val pts = entry.points ?: return@forEach
                val idx = pts.indexOf(p)
                if (idx != -1) return (idx + 1).toString()
            }
        }
        return "?"
    }

    override fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: MapOverlay.DrawTarget,
        matrix: Matrix?
    ) {
        if (routes.isEmpty()) {
            return
        }

        // Must run before any drawing, because the markers, the selection and later touch tests
        // all filter on these bounds.
        mapView.getVisibleBounds(viewportFilter)

        ErrorLog.debug("P2PRouteOverlay onOverlayDraw; $matrix")

        synchronized(routes) {
            for (entry in routes) {
                if (!entry.visible) continue
                // Markers always come from routePath, even when the leg path replaced the line.
                if (!drawLegPath(canvas, mapView, entry, viewportFilter)) {
                    drawRoutePath(canvas, mapView, entry, viewportFilter)
                }
                drawPointMarkers(canvas, mapView, entry, viewportFilter)
            }
        }
        drawSelection(canvas, mapView)

        // keep the mapView for hit tests of touch events
        lastMapView = mapView
    }

    /**
     * Draws a legend sample: a three-segment zigzag from the bottom-left to the top-right corner,
     * with discs at the two inner corners. On a 200×100 canvas, cx = 100, cy = 50, m = 6.25 and cc
     * = 25, giving the points (6.25, 93.75), (75, 25), (125, 75) and (193.75, 6.25). The stroke
     * color is restored afterwards because the route drawing code sets it per route.
     */
    override fun onDrawExtras(canvas: Canvas) {
        val cWidth = canvas.width
        val cHeight = canvas.height

        val cx = cWidth.toFloat() / 2f
        val cy = cHeight.toFloat() / 2f

        val m = Math.min(cx, cy) / 8f
        val cc = Math.min(cWidth, cHeight) / 4f

        val color = strokePaint.color

        strokePaint.color = colors[0]
        canvas.drawLine(m, cHeight - m, cx - cc, cy - cc, strokePaint)
        canvas.drawLine(cx - cc, cy - cc, cx + cc, cy + cc, strokePaint)
        canvas.drawLine(cx + cc, cy + cc, cWidth - m, m, strokePaint)
        canvas.drawCircle(cx - cc, cy - cc, pointRadius, fillPaint)
        canvas.drawCircle(cx + cc, cy + cc, pointRadius, fillPaint)

        strokePaint.color = color
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)
        val routesKey = keyRouteId(key)
        if (savedInstanceState.containsKey(routesKey)) {
            val ids = savedInstanceState.getLongArray(routesKey)
            // Restored ids are reloaded from the database, replacing any routes already shown.
            if (ids != null && ids.isNotEmpty()) loadRoutes(ids)
        }
        val selKey = keyPoint(key)
        if (savedInstanceState.containsKey(selKey)) {
            val p = savedInstanceState.getParcelable<GeoPoint>(selKey)
            // Runs after the routes are reloaded, so that labelFor can find the point's index.
            if (p != null) setSelectedPoint(p)
        }
    }

    /**
     * Only ids and the selected point are stored. The route points are read back from the database
     * on restore.
     */
    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)
        val ids = getRouteIds()
        if (ids.isNotEmpty()) {
            outState.putLongArray(keyRouteId(key), ids.toLongArray())
        }
        selectedPoint?.let {
            outState.putParcelable(keyPoint(key), it)
        }
    }

    private fun keyRouteId(prefix: String): String = joinKey(prefix, "routeId")
    private fun keyPoint(prefix: String): String = joinKey(prefix, "cPoint")

    companion object {
        // Builds an overlay from the route color and line width stored in the default shared
        // preferences, with default icons.
        fun create(ctx: Context): P2PRouteOverlay {
            val p: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
            val color = StyleDefaults.getInstance(ctx).getDefaultInt(p, "pref_route_style_color")
            val strokeWidth = StyleDefaults.getRouteLineWidth(ctx, p)

            return P2PRouteOverlay(ctx, color, strokeWidth)
        }
    }

    /**
     * Uses the zoom-dependent point list and skips points outside the viewport. A circle is drawn
     * only when it lies more than minSpacing from the last one drawn. With spacing 19 and points
     * at screen x = 0, 10 and 25, circles appear at 0 and 25.
     */
    private fun drawPointMarkers(canvas: Canvas, mapView: MapView, entry: RouteEntry, bounds: MapBounds) {
        val path = entry.routePath ?: return
        if (!path.ready) return
        val repr = path.pointsForZoom(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
        val last = repr.size - 1
        var p2Initialized = false

        if (simplifyEnabled) {
            decimatedPoints.clear()
        }
        for ((index, p) in repr.withIndex()) {
            if (!bounds.containsGPoint(p)) continue
            mapView.toScreenPoint(p, tmpPoint)
            // The first visible point is always drawn, because no earlier position exists to
            // compare with.
            if (!p2Initialized || pathRenderer.distance(tmpPoint3, tmpPoint) > minSpacing) {
                // With simplification, every kept point except the last is collected for segments,
                // and the last is still drawn as a circle.
                if (simplifyEnabled && index != last) decimatedPoints.add(PointF2(tmpPoint)) else
                    canvas.drawCircle(tmpPoint.getX(), tmpPoint.getY(), pointRadius, fillPaint)
                tmpPoint3.setFromPoint(tmpPoint)
                p2Initialized = true
            }
        }
        if (simplifyEnabled) {
            for (i in 0..decimatedPoints.size - 2) {
                pathRenderer.addSegment(decimatedPoints[i], decimatedPoints[i + 1])
            }
        }

        // The icons use the first and last points of the zoom list and are drawn only when those
        // points are in view.
        if (showStartIcon) {
            repr.first().also { if (bounds.containsGPoint(it)) drawIcon(canvas, mapView, bounds, it, startIcon) }
        }
        if (showEndIcon) {
            repr.last().also { if (bounds.containsGPoint(it)) drawIcon(canvas, mapView, bounds, it, endIcon) }
        }
    }

    private fun drawIcon(
        canvas: Canvas,
        mapView: MapView,
        bounds: MapBounds,
        point: GeoPoint,
        icon: WaypointIcons.MapIcon
    ) {
        if (bounds.containsGPoint(point)) {
            mapView.toScreenPoint(point, tmpPoint)
            icon.draw(canvas, tmpPoint.getX(), tmpPoint.getY())
        }
    }

    /**
     * Returns true only when it drew, so the caller then skips the route line. The leg uses
     * drawPolyline, while the route line uses drawSegments.
     */
    private fun drawLegPath(canvas: Canvas, mapView: MapView, entry: RouteEntry, bounds: MapBounds): Boolean {
        val path = entry.legPath
        if (path == null || !path.ready) return false

        strokePaint.color = entry.color
        val repr = path.pointsForZoom(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
        pathRenderer.drawPolyline(canvas, mapView, bounds, repr, strokePaint, null)
        return true
    }

    private fun drawRoutePath(canvas: Canvas, mapView: MapView, entry: RouteEntry, bounds: MapBounds) {
        val path = entry.routePath ?: return
        if (!path.ready) return

        strokePaint.color = entry.color
        val repr = path.pointsForZoom(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
        pathRenderer.drawSegments(canvas, mapView, bounds, repr, strokePaint, null)
    }

    /**
     * The dashed line needs a location set through setLocation. It is clipped to the view, so it
     * is drawn even when the selected point lies off-screen.
     */
    private fun drawSelection(canvas: Canvas, mapView: MapView) {
        if (selectedPoint == null) return

        location?.let { loc ->
            val sel = selectedPoint!!
            if (mapView.clipLineToView(loc.latitude, loc.longitude, sel.latitude, sel.longitude, tmpPoint, tmpPoint2, true)) {
                path.reset()
                path.moveTo(tmpPoint.getX(), tmpPoint.getY())
                path.lineTo(tmpPoint2.getX(), tmpPoint2.getY())
                canvas.drawPath(path, dashPaint)
            }
        }

        selectedPoint?.let { p ->
            if (!viewportFilter.containsGPoint(p)) return

            val style = strokePaint.style
            strokePaint.style = Paint.Style.FILL

            mapView.toScreenPoint(p, tmpPoint)
            // The disc is sized to the label plus minRadius, so the text always sits inside it.
            canvas.drawCircle(tmpPoint.getX(), tmpPoint.getY(), labelRadius + minRadius, fillPaint)
            label?.let { canvas.drawText(it, tmpPoint.getX(), tmpPoint.getY() + labelOffset, textPaint) }

            strokePaint.style = style
        }
    }
}
