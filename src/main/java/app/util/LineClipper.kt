package app.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import com.miberen.mapapp.MapView
import geo.BoundingBox
import geo.GeoPoint2
import geo.PointF2
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Screen geometry for overlays: draws polylines of geo points projected by a [MapView] (only the
 * parts near the visible [BoundingBox]), clips and intersects screen segments, measures screen
 * distances and samples positions along a screen polyline.
 */
class LineClipper {

    /** Result of [sample]: the position on the polyline and the direction there (degrees, atan2 of dy/dx). */
    class State {
        val point = PointF2()
        var angle = 0.0
    }

    /** Hands out view ids for views created in code. */
    class IdGenerator {
        fun nextId(): Int = View.generateViewId()
    }

    private val p0 = PointF2()
    private val p1 = PointF2()
    private val path = Path()
    private val pendingSegments = ArrayList<Float>()

    // ---------------------------------------------------------------- drawing of geo polylines

    /**
     * Draws the line through [points] with [paint], under it with [shadowPaint] if given. Segments
     * whose ends both lie outside [bounds] and that do not cross it are left out.
     */
    fun drawPolyline(
        canvas: Canvas, mapView: MapView, bounds: BoundingBox, points: List<GeoPoint2>,
        paint: Paint, shadowPaint: Paint?
    ) {
        drawPending(canvas, paint)
        if (points.size < 2) return
        buildPath(mapView, bounds, points)
        shadowPaint?.let { canvas.drawPath(path, it) }
        canvas.drawPath(path, paint)
    }

    /** Draws each list of [segments] as its own polyline. */
    @JvmName("drawPolylines")
    fun drawPolyline(
        canvas: Canvas, mapView: MapView, bounds: BoundingBox, segments: List<List<GeoPoint2>>,
        paint: Paint, shadowPaint: Paint?
    ) {
        for (s in segments) drawPolyline(canvas, mapView, bounds, s, paint, shadowPaint)
    }

    fun drawLines(
        canvas: Canvas, mapView: MapView, bounds: BoundingBox, points: List<GeoPoint2>,
        paint: Paint, shadowPaint: Paint?
    ) = drawPolyline(canvas, mapView, bounds, points, paint, shadowPaint)

    fun clipAndDraw(
        canvas: Canvas, mapView: MapView, bounds: BoundingBox, points: List<GeoPoint2>,
        paint: Paint, shadowPaint: Paint?
    ) = drawPolyline(canvas, mapView, bounds, points, paint, shadowPaint)

    /** Draws the segments between consecutive [points] one by one (no joins). */
    fun drawSegments(
        canvas: Canvas, mapView: MapView, bounds: BoundingBox, points: List<GeoPoint2>,
        paint: Paint, shadowPaint: Paint?
    ) {
        drawPending(canvas, paint)
        if (points.size < 2) return
        val pts = FloatArray((points.size - 1) * 4)
        var n = 0
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            if (!segmentNearBounds(a, b, bounds)) continue
            mapView.toPixel(a, p0)
            mapView.toPixel(b, p1)
            pts[n++] = p0.x; pts[n++] = p0.y; pts[n++] = p1.x; pts[n++] = p1.y
        }
        if (n == 0) return
        shadowPaint?.let { canvas.drawLines(pts, 0, n, it) }
        canvas.drawLines(pts, 0, n, paint)
    }

    /** Adds a screen segment that the next draw call draws with its paint. */
    fun addSegment(a: PointF2, b: PointF2) {
        pendingSegments.add(a.x); pendingSegments.add(a.y)
        pendingSegments.add(b.x); pendingSegments.add(b.y)
    }

    private fun drawPending(canvas: Canvas, paint: Paint) {
        if (pendingSegments.isEmpty()) return
        canvas.drawLines(pendingSegments.toFloatArray(), paint)
        pendingSegments.clear()
    }

    /** True if the screen point ([x], [y]) lies within [tolerance] pixels of the line through [points]. */
    fun isNearPolyline(
        mapView: MapView, bounds: BoundingBox, points: List<GeoPoint2>, x: Float, y: Float, tolerance: Float
    ): Boolean {
        if (points.isEmpty()) return false
        if (points.size == 1) {
            mapView.toPixel(points[0], p0)
            return distance(p0.x, p0.y, x, y) <= tolerance
        }
        for (i in 1 until points.size) {
            if (!segmentNearBounds(points[i - 1], points[i], bounds)) continue
            mapView.toPixel(points[i - 1], p0)
            mapView.toPixel(points[i], p1)
            if (distanceToSegment(x, y, p0, p1) <= tolerance) return true
        }
        return false
    }

    private fun buildPath(mapView: MapView, bounds: BoundingBox, points: List<GeoPoint2>) {
        path.rewind()
        var penDown = false
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            if (!segmentNearBounds(a, b, bounds)) {
                penDown = false
                continue
            }
            if (!penDown) {
                mapView.toPixel(a, p0)
                path.moveTo(p0.x, p0.y)
                penDown = true
            }
            mapView.toPixel(b, p1)
            path.lineTo(p1.x, p1.y)
        }
    }

    private fun segmentNearBounds(a: GeoPoint2, b: GeoPoint2, bounds: BoundingBox): Boolean {
        val north = max(a.latitude, b.latitude)
        val south = min(a.latitude, b.latitude)
        val east = max(a.longitude, b.longitude)
        val west = min(a.longitude, b.longitude)
        return !(south > bounds.north || north < bounds.south || west > bounds.east || east < bounds.west)
    }

    // ---------------------------------------------------------------- screen geometry

    fun isInside(bounds: RectF, p: PointF2): Boolean =
        p.x >= bounds.left && p.x <= bounds.right && p.y >= bounds.top && p.y <= bounds.bottom

    /** True if the segment [a]-[b] crosses or touches [rect]. */
    fun intersectsRect(a: PointF2, b: PointF2, rect: RectF): Boolean {
        if (isInside(rect, a) || isInside(rect, b)) return true
        if (max(a.x, b.x) < rect.left || min(a.x, b.x) > rect.right ||
            max(a.y, b.y) < rect.top || min(a.y, b.y) > rect.bottom
        ) return false
        val out = PointF2()
        val tl = PointF2(rect.left, rect.top)
        val tr = PointF2(rect.right, rect.top)
        val bl = PointF2(rect.left, rect.bottom)
        val br = PointF2(rect.right, rect.bottom)
        return intersect(tl, tr, a, b, false, out) || intersect(bl, br, a, b, false, out) ||
                intersect(tl, bl, a, b, false, out) || intersect(tr, br, a, b, false, out)
    }

    fun crossesBounds(a: PointF2, b: PointF2, bounds: RectF): Boolean = intersectsRect(a, b, bounds)

    /**
     * Intersection of the lines through [a1]-[a2] and [b1]-[b2] into [out]. Unless [asLines], the
     * intersection must lie on both segments. False for parallel lines or no intersection.
     */
    fun intersect(a1: PointF2, a2: PointF2, b1: PointF2, b2: PointF2, asLines: Boolean, out: PointF2): Boolean {
        val d1x = a2.x - a1.x
        val d1y = a2.y - a1.y
        val d2x = b2.x - b1.x
        val d2y = b2.y - b1.y
        val denom = d1x * d2y - d1y * d2x
        if (denom == 0f) return false
        val ex = b1.x - a1.x
        val ey = b1.y - a1.y
        val t = (ex * d2y - ey * d2x) / denom
        val u = (ex * d1y - ey * d1x) / denom
        if (!asLines && (t < 0f || t > 1f || u < 0f || u > 1f)) return false
        out.setXY(a1.x + t * d1x, a1.y + t * d1y)
        return true
    }

    fun intersection(a1: PointF2, a2: PointF2, b1: PointF2, b2: PointF2, asLines: Boolean, out: PointF2): Boolean =
        intersect(a1, a2, b1, b2, asLines, out)

    fun segmentIntersection(a1: PointF2, a2: PointF2, b1: PointF2, b2: PointF2, asLines: Boolean, out: PointF2): Boolean =
        intersect(a1, a2, b1, b2, asLines, out)

    fun squaredDistance(a: PointF2, b: PointF2): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return dx * dx + dy * dy
    }

    fun distance(a: PointF2, b: PointF2): Float = sqrt(squaredDistance(a, b))

    fun distance(x0: Float, y0: Float, x1: Float, y1: Float): Float {
        val dx = x1 - x0
        val dy = y1 - y0
        return sqrt(dx * dx + dy * dy)
    }

    fun screenDistance(a: PointF2, b: PointF2): Float = distance(a, b)

    /** The point at fraction [f] from [a] to [b], written to [out]. */
    fun interpolate(a: PointF2, b: PointF2, f: Float, out: PointF2): PointF2 =
        out.setXY(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f)

    private fun distanceToSegment(x: Float, y: Float, a: PointF2, b: PointF2): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        if (len2 == 0f) return distance(a.x, a.y, x, y)
        val t = (((x - a.x) * dx + (y - a.y) * dy) / len2).coerceIn(0f, 1f)
        return distance(a.x + t * dx, a.y + t * dy, x, y)
    }

    /** The point at [r] pixels from the origin in direction [angleDeg] (0 = up, clockwise), into [out]. */
    fun angleToPoint(angleDeg: Float, r: Float, out: PointF) {
        val rad = Math.toRadians(angleDeg.toDouble())
        out.set((r * sin(rad)).toFloat(), (-r * cos(rad)).toFloat())
    }

    /** Draws a square marker of half size [radius] at [point], turned by [rotation] degrees. */
    fun drawIcon(canvas: Canvas, point: PointF2, radius: Float, rotation: Float, paint: Paint) {
        canvas.save()
        canvas.rotate(rotation, point.x, point.y)
        canvas.drawRect(point.x - radius, point.y - radius, point.x + radius, point.y + radius, paint)
        canvas.restore()
    }

    // ---------------------------------------------------------------- sampling along a screen polyline

    fun computeLength(points: Array<PointF2>): Float {
        var len = 0f
        for (i in 1 until points.size) len += distance(points[i - 1], points[i])
        return len
    }

    /** Position and direction at [distance] pixels along [points] (clamped to the ends) into [state]. */
    fun sample(points: Array<PointF2>, distance: Float, state: State) {
        if (points.isEmpty()) return
        if (points.size == 1) {
            state.point.setFromPoint(points[0])
            return
        }
        var rest = max(0f, distance)
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            val seg = distance(a, b)
            if (rest <= seg || i == points.size - 1) {
                val f = if (seg > 0f) min(1f, rest / seg) else 0f
                interpolate(a, b, f, state.point)
                state.angle = Math.toDegrees(atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble()))
                return
            }
            rest -= seg
        }
    }

    companion object {
        @JvmField
        val idGenerator = IdGenerator()
    }
}
