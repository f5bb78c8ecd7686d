/*
 * Holds a polygon with one outer ring and optional hole rings, draws it as a filled and outlined
 * Path with the holes subtracted, and exports it as a GeoJSON Polygon. Points go to the outer ring
 * until startRing is called. After that they go to the current Track2 ring until closeRing moves a
 * non-empty ring into holes. Adding outer points clears the cached center and signed area, which
 * bounds and getOrientation recompute on demand. draw caches screen-space corners for interactive
 * overlays, and hitTest works on those, so it reflects the last draw.
 */
package app.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import com.miberen.mapapp.MapView
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import geo.PointF2
import geo.Track2
import org.json.JSONArray
import org.json.JSONObject

class PolygonObject(
    id: Long,
    private val drawConfig: PaintStyle
) : MapOverlay<Path>(id), PolygonLike {

    enum class Orientation {
        Clockwise, Counterclockwise
    }

    constructor(ctx: Context, id: Long) : this(id, FillContourStyle(ctx))

    /**
     * Set by startRing and cleared by closeRing on a non-empty ring. While it is set,
     * addCoordinate routes points here instead of the outer ring.
     */
    private var currentRing: Track2? = null
    /**
     * Counts outer-ring points only; while it is zero, the next outer point resets the bounding
     * box.
     */
    private var pointCount = 0
    /**
     * Created by startRing and reused for every hole in draw. Since holes only gain rings after
     * startRing, this is set whenever holes is non-empty.
     */
    private var holePath: Path? = null

    private var cachedCenter: GeoPoint? = null
    private var points = ArrayList<GeoPoint>()
    private val holes = ArrayList<Track2>()

    private val screenPoints = ArrayList<PointF>()
    private val tmpPoint = PointF2()
    private val bbox = BoundingBox()
    /**
     * NaN marks the shoelace sum as stale; getOrientation fills it in.
     */
    private var signedArea = Double.NaN

    override val bounds: GeoPoint
        get() {
            var c = cachedCenter
            if (null == c) {
                c = bbox.getCenter()
                cachedCenter = c
            }
            return c
        }

    override fun toGeoJson(): JSONObject {
        val objRoot = JSONObject()
        objRoot.put("type", "Polygon")

        val array = JSONArray()
        array.put(ringArray(points))
        // GeoJSON lists the outer ring first, then each hole ring.
        holes.forEach { hole -> array.put(ringArray(hole.getPoints())) }
        objRoot.put("coordinates", array)

        return objRoot
    }

    /** A ring's points as GeoJSON positions: [longitude, latitude] each. */
    private fun ringArray(ring: List<GeoPoint>): JSONArray {
        val ringArray = JSONArray()
        ring.forEach {
            val pointArray = JSONArray()
            pointArray.put(it.longitude)
            pointArray.put(it.latitude)
            ringArray.put(pointArray)
        }
        return ringArray
    }

    /**
     * Adds a point to the outer ring, or to the current hole ring if one was started.
     */
    fun addCoordinate(lat: Double, lon: Double) {
        val ring = currentRing
        if (ring == null) {
            points.add(GeoPoint(lat, lon))
            cachedCenter = null
            signedArea = Double.NaN

            // Hole points do not widen bbox; only the outer ring defines it.
            if (pointCount == 0) {
                bbox.setBounds(lat, lon, lat, lon)
            } else bbox.extendTo(lat, lon)

            pointCount++
        } else {
            ring.addCoordinate(lat, lon)
        }
    }

    fun addPoint(point: GeoPoint2) {
        addCoordinate(point.latitude, point.longitude)
    }

    fun addPoints(points: List<GeoPoint2>) {
        points.forEach { addPoint(it) }
    }

    fun containsPoint(lat: Double, lon: Double): Boolean {
        // bounding-box first
        if (!bbox.contains(lat, lon)) {
            return false
        }
        // even-odd rule of Polygon
        val polyCorners = points.size
        // Starting j at the last corner makes the first edge run from the last corner back to the
        // first, closing the ring. Holes are not consulted.
        var j = polyCorners - 1
        var res = false

        for (i in 0 until polyCorners) {
            val iPt = points[i]
            val jPt = points[j]
            val polyLatsBigger = (iPt.latitude > lat) != (jPt.latitude > lat)
            // Toggles for each edge that crosses the point's latitude at a longitude east of the
            // point. The && skips the division when both latitudes lie on the same side, so it
            // never divides by zero. For a square with lat 0..2 and lon 0..2, point (1, 1) meets
            // one toggle, at the lon 2 edge, and is inside.
            if (polyLatsBigger
                && lon < (jPt.longitude - iPt.longitude) * (lat - iPt.latitude) / (jPt.latitude - iPt.latitude) + iPt.longitude
            ) {
                res = !res
            }
            j = i
        }
        return res
    }

    override fun draw(
        c: Canvas,
        mapView: MapView,
        mapBbox: BoundingBox,
        reuse: Path,
        highlighted: Boolean,
        style: PaintStyle?
    ) {
        if (isVisible.not() || points.isEmpty() || this.bbox.intersects(mapBbox).not()) {
            isDrawn = false
            return
        }
        val paintStyle = style ?: drawConfig

        val size = points.size

        reuse.reset()
        val first = points.first()
        mapView.latLonToScreen(first.latitude, first.longitude, tmpPoint, true)
        reuse.moveTo(tmpPoint.x, tmpPoint.y)
        // Screen corners are recorded only for interactive overlays, for use by hitTest.
        if (isInteractive) {
            screenPoints.clear()
            screenPoints.add(PointF(tmpPoint.x, tmpPoint.y))
        }

        for (index in 1 until size) {
            val point = points[index]
            mapView.latLonToScreen(point.latitude, point.longitude, tmpPoint, true)
            reuse.lineTo(tmpPoint.x, tmpPoint.y)
            if (isInteractive) {
                screenPoints.add(PointF(tmpPoint.x, tmpPoint.y))
            }
        }
        reuse.close()

        // punch out holes
        if (drawConfig.visible && holes.isNotEmpty()) {
            val mpp = mapView.metersPerPixel
            // Skips holes that are off screen or whose bounds diagonal is not larger than
            // metersPerPixel, which drops holes under about a pixel. Hole punching depends on
            // drawConfig.visible, not on the style argument.
            holes.forEach { hole ->
                if (hole.getBounds().intersects(mapBbox) && hole.getBounds()
                        .diagonal > mpp
                ) {
                    val hPath = holePath!!
                    hPath.reset()
                    hole.getPoints().forEachIndexed { idx, hp ->
                        mapView.latLonToScreen(hp.latitude, hp.longitude, tmpPoint, true)
                        if (idx == 0) {
                            hPath.moveTo(tmpPoint.x, tmpPoint.y)
                        } else {
                            hPath.lineTo(tmpPoint.x, tmpPoint.y)
                        }
                    }
                    hPath.close()
                    // DIFFERENCE removes the hole's area from the outer path, so the fill leaves
                    // it open and the outline also traces its edge.
                    reuse.op(hPath, Path.Op.DIFFERENCE)
                }
            }
        }

        paintStyle.fillPaint?.also { fillPaint ->
            c.drawPath(reuse, fillPaint)
        }
        // The stroke is drawn over the fill, and a highlighted polygon uses the highlight paint
        // instead of the contour paint.
        c.drawPath(reuse, if (highlighted) paintStyle.highlightPaint else paintStyle.contourPaint)

        isDrawn = true
    }

    /**
     * Adds 'currentRing' as a hole if it has points and ends it.
     */
    fun closeRing() {
        currentRing?.also {
            // An empty ring stays current, so further points still go into it.
            if (it.getPoints().isNotEmpty()) {
                holes.add(it)
                currentRing = null
            }
        }
    }

    fun containsPolygon(other: PolygonObject): Boolean {
        // check that all points of the other polygon are inside this polygon.
        for (point in other.points) {
            if (!containsPoint(point.latitude, point.longitude)) {
                return false
            }
        }
        return true
    }

    fun getBbox(): BoundingBox = bbox

    /**
     * Calculate the signed area using the Shoelace formula to determine the
     * orientation of the polygon, treating latitude/longitude as planar coordinates.
     *
     * @return the orientation of the polygon defined by the points of this polygon.
     */
    fun getOrientation(): Orientation {
        if (signedArea.isNaN()) {
            signedArea = 0.0
            // Sums cross products over each edge, wrapping back to the first point, which gives
            // twice the planar signed area. For example, (lon, lat) corners (0,0), (1,0), (1,1)
            // sum to 1, which is positive, so the result is Counterclockwise. A zero sum, as with
            // no points, reads as Clockwise.
            points.forEachIndexed { index, pointA ->
                val pointB =
                    if (index < points.size - 1) points[index + 1] else points.first()
                signedArea += pointA.longitude * pointB.latitude - pointB.longitude * pointA.latitude
            }
        }

        return if (signedArea > 0) Orientation.Counterclockwise else Orientation.Clockwise
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Polygon: Orientation ")
        when (getOrientation()) {
            Orientation.Clockwise -> sb.append("Clockwise")
            Orientation.Counterclockwise -> sb.append("Counterclockwise")
        }
        return sb.toString()
    }

    fun getPoints() = points

    /**
     * Start a ring to draw holes (irregular forms) in the polygon.
     */
    fun startRing() {
        currentRing = Track2()
        holePath = Path()
    }

    override fun setStrokeWidth(factor: Float) {
        drawConfig.contourPaint.strokeWidth = drawConfig.strokeWidth * factor
    }

    override fun getAlpha3(): Float {
        return drawConfig.contourPaint.alpha / 255f
    }

    override fun setAlpha3(alpha: Float) {
        val paint = drawConfig.contourPaint
        paint.alpha = (alpha * 255f).toInt()
    }

    override fun setColor4(color: Int) {
        drawConfig.contourPaint.color = color
    }

    override fun getStrokeAlpha(): Float {
        // Without a fill paint this returns 1, and setStrokeAlpha and setStrokeColor do nothing,
        // since all three act on the fill paint.
        val fillPaint = drawConfig.fillPaint ?: return 1f
        return fillPaint.alpha / 255f
    }

    override fun setStrokeAlpha(alpha: Float) {
        val fillPaint = drawConfig.fillPaint
        fillPaint?.alpha = (alpha * 255f).toInt()
    }

    override fun setStrokeColor(color: Int) {
        drawConfig.fillPaint?.color = color
    }

    /**
     * Even-odd point-in-polygon test using cached screen-space corners.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        // Same even-odd test as containsPoint but in screen pixels. With no cached corners, as
        // before any interactive draw, the loop never runs and the result is false.
        var inside = false
        val n = screenPoints.size
        var j = n - 1
        for (i in 0 until n) {
            val pi = screenPoints[i]
            val pj = screenPoints[j]
            if (((pi.y > y) != (pj.y > y)) && (x < (pj.x - pi.x) * (y - pi.y) / (pj.y - pi.y) + pi.x)) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    override fun getLabel(ctx: Context) = ctx.getString(AppRes.CommonStrings.polygon)
}
