/*
 * Draws a dashed line from the current location to a target, a waypoint icon at the target, and
 * optionally a distance label near the current position. setTarget and updateLocation store the
 * two locations. updateLocation also formats the distance and measures the label, so a label
 * exists only after a location update that follows setTarget. drawContent draws nothing until both
 * locations are known.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import app.util.ColorUtil
import app.util.DistanceFormatter
import app.util.UnitFormatter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import com.miberen.mapapp.WaypointIcons
import com.miberen.mapapp.ui.DashEffects
import geo.PointF2
import geo.Vector2D

/**
 * Overlay that shows a target icon and a line from the current location to the target.
 *
 */
class TargetLineOverlay(
    ctx: Context,
    private val targetMapIcon: WaypointIcons.WaypointType,
    color: Int,
    textSize: Float,
    private val showDistance: Boolean
) : MapOverlay() {

    private val linePaint: Paint = Paint().apply {
        this.style = Paint.Style.STROKE
        this.strokeWidth = ctx.resources.getDimension(R.dimen.g)
        this.color = color
        this.isAntiAlias = true
    }
    private val textPaint: Paint = Paint().apply {
        this.color = Color.WHITE
        this.textSize = textSize
        this.isAntiAlias = true
        this.textAlign = Paint.Align.CENTER
    }
    private val labelBgPaint = Paint().apply {
        this.color = ColorUtil.contrastColor(color)
        this.isAntiAlias = true
        // An alpha of 153 out of 255 makes the label background about 60% opaque.
        this.alpha = 153
    }

    private val iconRenderer = WaypointIcons(ctx)

    private var currentLocation: Location? = null
    private var targetLocation: Location? = null
    private val currentScreen = PointF2()
    private val targetScreen = PointF2()

    private val startScreen = PointF2()
    private val endScreen = PointF2()

    private var distanceLabel: String? = null
    private val labelBounds = Rect()
    private val labelRect = RectF()

    private val appContext = ctx.applicationContext

    private val distanceFormat = DistanceFormatter()

    private val vecA = Vector2D()
    private val vecB = Vector2D()
    private val path = Path()

    private val labelCornerRadius: Float
    private val minDistance: Float

    init {
        // A z index of 400 sets where this overlay is placed in the stacking order relative to
        // other overlays.
        zIndex = 400

        val r = ctx.resources
        labelCornerRadius = r.getDimension(R.dimen.m)
        minDistance = r.getDimension(R.dimen.q)

        val dashWidth = r.getDimension(R.dimen.b)
        linePaint.pathEffect = DashEffects.createDashPathEffect(dashWidth)
    }

    /**
     * Specify a new target [Location].
     *
     * @param target Location.
     */
    fun setTarget(target: Location, label: String) {
        targetLocation = target
        distanceLabel = null
    }

    /**
     * The distance text and its bounds are computed here, not at draw time, so drawContent only
     * positions and paints them.
     */
    fun updateLocation(loc: Location) {
        currentLocation = loc

        if (showDistance) {
            val dest = targetLocation ?: return
            val dist = loc.distanceTo(dest)
            val distValue = UnitFormatter.formatDistanceDefault(dist.toDouble(), distanceFormat)
            val withUnit = distValue.format(appContext)
            distanceLabel = withUnit
            textPaint.getTextBounds(withUnit!!, 0, withUnit.length, labelBounds)
            // A negative inset grows the measured text box by the corner radius on every side,
            // which leaves room for the rounded background.
            labelBounds.inset(-labelCornerRadius.toInt(), -labelCornerRadius.toInt())
        }
    }

    /**
     * Draw the line from the current position to the target.
     */
    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val crrLoc = currentLocation ?: return
        val target = targetLocation ?: return

        // The line is drawn only when zoomToBox returns true, using the startScreen and endScreen
        // points that are passed to it.
        if (mapView.zoomToBox(crrLoc.latitude, crrLoc.longitude, target.latitude, target.longitude, startScreen, endScreen, true)) {
            path.reset()
            path.moveTo(startScreen.x, startScreen.y)
            path.lineTo(endScreen.x, endScreen.y)
            c.drawPath(path, linePaint)

            val cur = currentLocation ?: return
            val trg = targetLocation ?: return
            mapView.locationToPoint(cur, currentScreen)
            mapView.locationToPoint(trg, targetScreen)

            iconRenderer.draw(c, targetMapIcon, targetScreen.x, targetScreen.y)

            if (showDistance && distanceLabel != null) {
                vecA.set(currentScreen.x, currentScreen.y)
                vecB.set(targetScreen.x, targetScreen.y)

                vecB.subtract(vecA)
                // The label is placed minDistance pixels from the current position towards the
                // target. With minDistance 40 and an offset of (300, 400), the length is 500,
                // which is more than 80; the unit vector (0.6, 0.8) is scaled to (24, 32), and
                // that becomes the label centre relative to the current position.
                if (vecB.length > 2 * minDistance) {
                    vecB.normalize().scale(minDistance.toDouble())
                    val x = (currentScreen.x + vecB.x).toFloat()
                    val y = (currentScreen.y + vecB.y).toFloat()
                    val w = labelBounds.width() / 2f
                    val h = labelBounds.height() / 2f
                    labelRect.set(x - w, y - h, x + w, y + h)

                    c.drawRoundRect(labelRect, labelCornerRadius, labelCornerRadius, labelBgPaint)
                    // Adding half the text size and subtracting half the corner radius moves the
                    // baseline down so that the text sits roughly centred in the rounded
                    // rectangle.
                    c.drawText(distanceLabel!!, x, y - labelCornerRadius / 2f + textPaint.textSize / 2f, textPaint)
                }
            }
        }
    }
}
