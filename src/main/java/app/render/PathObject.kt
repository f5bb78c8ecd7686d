/*
 * Draws a polyline overlay on the map canvas and exports it as a GeoJSON LineString. Points are
 * appended through addPoint or addCoordinate, which grow a bounding box kept in step with the
 * list. draw uses that box to skip off-screen paths, then clips and strokes the line through
 * LineClipper and records the map view and viewport it drew with. hitTest depends on that record,
 * so it returns false until the path has been drawn while visible.
 */
package app.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.R
import app.util.LineClipper
import com.miberen.mapapp.MapView
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

class PathObject(
    ctx: Context,
    id: Long,
    private val drawConfig: PaintStyle = RoundCapStrokeStyle(ctx),
) : MapOverlay<Path>(id), Drawable2 {

    private var mapView: MapView? = null
    private var lastBbox: BoundingBox? = null
    private val points: MutableList<GeoPoint2> = ArrayList()
    private var bbox = BoundingBox()
    private val tmpPoint = GeoPoint(0.0, 0.0)
    private val lineRenderer = LineClipper()

    private val hitTolerance: Float = ctx.resources.getDimension(R.dimen.hit_tolerance)

    private val paint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(R.dimen.stroke_width)
        color = Color.RED
        isAntiAlias = true
    }

    override fun toGeoJson(): JSONObject {
        val objRoot = JSONObject()
        objRoot.put("type", "LineString")

        val array = JSONArray()
        points.forEach {
            val pointArray = JSONArray()
            // GeoJSON positions put longitude before latitude.
            pointArray.put(it.longitude)
            pointArray.put(it.latitude)
            array.put(pointArray)
        }
        objRoot.put("coordinates", array)

        return objRoot
    }

    /**
     * Appends a point to the path and extends the bounding box.
     */
    fun addCoordinate(lat: Double, lon: Double) {
        points.add(GeoPoint(lat, lon))

        // The first point sets a zero-size box and later points widen it. For example, (10, 20)
        // then (12, 18) gives north 12, east 20, south 10, west 18.
        when (points.size) {
            1 -> {
                bbox.setBounds(lat, lon, lat, lon)

            }

            else -> {
                bbox.setBounds(
                    max(bbox.north, lat),
                    max(bbox.east, lon),
                    min(bbox.south, lat),
                    min(bbox.west, lon)
                )
            }
        }
    }

    fun addPoint(point: GeoPoint2) {
        addCoordinate(point.latitude, point.longitude)
    }

    override fun draw(
        c: Canvas,
        mapView: MapView,
        mapBbox: BoundingBox,
        reuse: Path,
        highlighted: Boolean,
        style: PaintStyle?
    ) {
        if (!isVisible || !bbox.intersects(mapBbox)) {
            isDrawn = false
            return
        }

        // The highlight stroke goes down first so the contour is painted over it.
        if (highlighted) {
            lineRenderer.drawPolyline(
                c, mapView, mapBbox, points, drawConfig.highlightPaint, null
            )
        }

        lineRenderer.drawPolyline(c, mapView, mapBbox, points, drawConfig.contourPaint, null)

        // Only the first map view is kept, while lastBbox is updated on every visible draw;
        // hitTest needs both.
        if (this.mapView == null) {
            this.mapView = mapView
        }
        lastBbox = mapBbox

        isDrawn = true
    }

    fun getBbox(): BoundingBox {
        return bbox
    }

    /**
     * Center of the bounding box, recomputed on each read with tmpPoint passed in for reuse.
     */
    override val bounds: GeoPoint
        get() = bbox.getCenter(tmpPoint)

    fun getPoints(): List<GeoPoint2> {
        return Collections.unmodifiableList(this.points)
    }

    override fun setColor2(color: Int) {
        drawConfig.contourPaint.color = color
    }

    override fun setAlpha2(alpha: Float) {
        val paint = drawConfig.contourPaint
        // Alpha in 0..1 is scaled to 0..255 and truncated, so 0.5 gives 127 and getAlpha2 then
        // reads back about 0.498.
        paint.alpha = (alpha * 255f).toInt()
    }

    override fun getAlpha2(): Float {
        return drawConfig.contourPaint.alpha / 255f
    }

    override fun setStrokeWidth(factor: Float) {
        // Scales the style's base width, not the current width, so repeated calls do not compound.
        drawConfig.contourPaint.strokeWidth = drawConfig.strokeWidth * factor
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        val mv = mapView ?: return false
        val lb = lastBbox ?: return false
        return lineRenderer.isNearPolyline(mv, lb, points, x, y, hitTolerance)
    }

    override fun getLabel(ctx: Context) = ctx.getString(AppRes.CommonStrings.path)
}
