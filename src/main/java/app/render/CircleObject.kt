/*
 * Represents a circle overlay. Four geodesic points at the radius distance from the center are
 * computed once at construction, and on each draw they are projected to pixels to give the
 * rectangle bounding the oval. The center also serves as the overlay's bounds point, and the
 * paints come from the supplied style, which is a ContourStyle by default.
 */
package app.render

import android.content.Context
import android.graphics.Canvas

import com.miberen.mapapp.MapView

import app.res.CommonStrings

import app.util.DistanceCalculator2

import geo.BoundingBox
import geo.GeoPoint
import geo.PointF2

import org.json.JSONObject

class CircleObject(
    ctx: Context,
    id: Long,
    latitude: Double,
    longitude: Double,
    radius: Double,
    dc: StyledOverlay = ContourStyle(ctx)
) : MapOverlay<Unit>(id) {

    override val bounds: GeoPoint
        get() = centerPoint

    private val centerPoint = GeoPoint()
    private val rightPoint = GeoPoint()
    private val bottomPoint = GeoPoint()
    private val topPoint = GeoPoint()
    private val leftPoint = GeoPoint()

    /**
     * This one scratch point is reused by every geoToPixel call in draw, so each coordinate is
     * read out before the next call overwrites it.
     */
    private val pointBuffer = PointF2()

    private val contourStyle: StyledOverlay = dc

    constructor(ctx: Context, id: Long, center: GeoPoint, radius: Double) : this(ctx, id, center.latitude, center.longitude, radius)

    /**
     * This block must stay below the point fields, because Kotlin runs initializers in declaration
     * order. Each destinationFrom call writes the point at bearing 0, 90, 180 or 270 from the
     * center.
     */
    init {
        bounds.setLatLon(latitude, longitude)
        with(DistanceCalculator2.VincentyDistance()) {
            destinationFrom(bounds, radius, 0.0, topPoint)
            destinationFrom(bounds, radius, 90.0, bottomPoint)
            destinationFrom(bounds, radius, 180.0, leftPoint)
            destinationFrom(bounds, radius, 270.0, rightPoint)
        }
    }

    override fun getLabel(ctx: Context): String {
        return ctx.getString(CommonStrings.circle)
    }

    override fun toGeoJson(): JSONObject {
        TODO("not implemented")
    }

    override fun draw(c: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: Unit, isHighlighted: Boolean, paintStyle: PaintStyle?) {

        // The left edge comes from the point computed at bearing 270, top from bearing 0, right
        // from bearing 90 and bottom from bearing 180.
        mapView.geoToPixel(rightPoint, pointBuffer)
        val left = pointBuffer.x
        mapView.geoToPixel(topPoint, pointBuffer)
        val top = pointBuffer.y
        mapView.geoToPixel(bottomPoint, pointBuffer)
        val right = pointBuffer.x
        mapView.geoToPixel(leftPoint, pointBuffer)
        val bottom = pointBuffer.y

        // The fill is drawn first so the stroke lands on top of it. A null fillPaint gives an
        // outline only.
        contourStyle.fillPaint?.let {
            c.drawArc(left, top, right, bottom, 0f, 360f, false, it)
        }
        c.drawArc(left, top, right, bottom, 0f, 360f, false, if (isHighlighted) contourStyle.highlightPaint else contourStyle.contourPaint)

    }
}
