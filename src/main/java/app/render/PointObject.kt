/*
 * Draws a single map point as a circle, optionally filled and topped with a waypoint icon, and
 * exports it as a GeoJSON Point. The position is copied into center at construction. size selects
 * a scale applied to both the drawn radius and the hit radius, and iconId picks the icon by
 * numeric code. draw stores the point's screen position in tmpPoint, and hitTest measures against
 * that stored position.
 */
package app.render

import android.content.Context
import android.graphics.Canvas
import app.util.ColorUtil
import app.util.LineClipper
import app.util.logme
import com.miberen.mapapp.MapView
import com.miberen.mapapp.WaypointIcons
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import geo.PointF2
import org.json.JSONArray
import org.json.JSONObject

class PointObject(
    ctx: Context,
    id: Long,
    centerPoint: GeoPoint2,
    private val drawConfig: StyledOverlay = HighlightContourStyle(ctx)
) : MapOverlay<Unit>(id), PointLike {

    private val center = GeoPoint(0.0, 0.0)

    private val renderer = LineClipper()
    private val iconSet = WaypointIcons(ctx)

    private val tmpPoint = PointF2()

    init {
        // bounds returns center, so this copies the constructor point into it.
        bounds.setFromPoint(centerPoint)
    }

    private var size: PointLike.Size = PointLike.Size.Medium
    private var iconId: String = ""

    override val bounds: GeoPoint
        get() = center

    override fun toGeoJson(): JSONObject {
        val objRoot = JSONObject()
        objRoot.put("type", "Point")

        val array = JSONArray()
        array.put(bounds.longitude)
        array.put(bounds.latitude)
        objRoot.put("coordinates", array)

        return objRoot
    }

    private fun getIcon(): WaypointIcons.MapIcon? {
        // iconId must parse as a non-negative integer, so "12" looks up code 12. Blank, negative
        // or non-numeric ids yield no icon, and parse failures are logged.
        if (!iconId.isBlank()) {
            try {
                val code = iconId.toInt()
                if (code >= 0) {
                    return iconSet.getIconByCode(code)
                }

            } catch (e: Exception) {
                e.logme()
            }
        }
        return null
    }

    private fun getSizeScale(): Float {
        return when (size) {
            PointLike.Size.Small -> 0.71f
            PointLike.Size.Medium -> 1f
            PointLike.Size.Large -> 2f
        }
    }

    override fun draw(c: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: Unit, highlighted: Boolean, useStyle: PaintStyle?) {
        if (!isVisible || !mapBbox.containsGPoint(bounds)) {
            isDrawn = false
            return
        }

        val sizeScale = getSizeScale()
        // Radius scales with size, so lineWidth 10 gives 7.1 for small, 10 for medium and 20 for
        // large.
        val radius = drawConfig.lineWidth * sizeScale
        mapView.geoToScreen(bounds, tmpPoint)
        val fillPaint = drawConfig.fillPaint
        if (fillPaint != null) {
            c.drawCircle(tmpPoint.x, tmpPoint.y, radius, fillPaint)
        }
        // The outline is drawn after the fill so it stays visible, and the icon goes on top of
        // both.
        c.drawCircle(tmpPoint.x, tmpPoint.y, radius, if (highlighted) drawConfig.highlightPaint else drawConfig.contourPaint)
        getIcon()?.drawAt(c, tmpPoint, sizeScale, highlighted)

        isDrawn = true
    }

    fun getSize() = size

    override fun setSize(value: PointLike.Size) {
        this.size = value
    }

    fun getIconId() = iconId

    override fun setIconId(value: String) {
        this.iconId = value
    }

    override fun setColor3(color: Int) {
        val fillPaint = drawConfig.fillPaint
        if (fillPaint != null) {
            fillPaint.color = color
            // Alpha is set after color because setting a Paint color also replaces its alpha.
            fillPaint.alpha = 196
            drawConfig.contourPaint.color = ColorUtil.deriveColor(color)
        } else {
            drawConfig.contourPaint.color = color
        }
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // tmpPoint holds the last drawn screen position, so a point skipped on the latest draw
        // cannot be hit. The test is strictly inside the drawn radius.
        if (!isDrawn) return false
        return renderer.distance(
            tmpPoint.x,
            tmpPoint.y,
            x,
            y
        ) < drawConfig.lineWidth * getSizeScale()
    }

    override fun getLabel(ctx: Context) = ctx.getString(AppRes.CommonStrings.point)
}
