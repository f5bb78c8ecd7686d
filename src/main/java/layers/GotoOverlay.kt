/*
 * Draws the GOTO target on the map: its icon and name at the target's screen point and, when
 * drawLine is set, a straight line from the current location. setTarget and setCurrentLocation
 * store copies that drawContent projects with the map view on each draw; nothing is drawn until a
 * target is set.
 */
package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.overlay.MapOverlay
import com.miberen.mapapp.MapView
import com.miberen.mapapp.WaypointIcons
import geo.PointF2

/**
 * Shows the GOTO target: its icon and name and, when [drawLine] is set, a line from the current
 * location to the target.
 */
class GotoOverlay(
    ctx: Context,
    iconType: WaypointIcons.WaypointType,
    color: Int,
    lineWidth: Float,
    private val drawLine: Boolean
) : MapOverlay() {

    private val icon: WaypointIcons.MapIcon? = WaypointIcons(ctx).getIcon(iconType)

    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        this.color = color
        strokeWidth = lineWidth
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        this.color = Color.BLACK
        // Text size scales with the line width: a width of 3 gives 12 px text.
        textSize = lineWidth * 4f
        textAlign = Paint.Align.CENTER
    }

    private var target: Location? = null
    private var targetName: String? = null
    private var current: Location? = null

    private val targetPoint = PointF2()
    private val currentPoint = PointF2()

    /**
     * Sets the target and its name.
     */
    fun setTarget(location: Location, name: String) {
        // The Location is copied, so later changes to the caller's object do not move the target.
        target = Location(location)
        targetName = name
    }

    /**
     * Sets the current location, the start of the line.
     */
    fun setCurrentLocation(loc: Location) {
        current = Location(loc)
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val t = target ?: return
        // When the target cannot be converted to a screen point, nothing is drawn at all.
        mapView.locationToPoint(t, targetPoint) ?: return
        val cur = current
        // The line needs drawLine, a known current location and a successful conversion of that
        // location.
        if (drawLine && cur != null && mapView.locationToPoint(cur, currentPoint) != null) {
            c.drawLine(currentPoint.x, currentPoint.y, targetPoint.x, targetPoint.y, linePaint)
        }
        // Icon and name are drawn after the line, so they cover its end.
        icon?.drawAt(c, targetPoint)
        // The name's baseline sits one text size above the target point, e.g. 12 px above it for
        // 12 px text.
        targetName?.let { c.drawText(it, targetPoint.x, targetPoint.y - textPaint.textSize, textPaint) }
    }
}
