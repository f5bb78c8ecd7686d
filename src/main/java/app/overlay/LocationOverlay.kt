/*
 * Draws the current location as a ring around the location's screen point, with an optional
 * accuracy circle or ± label, then a heading: an arrow for GPS_DELTA orientations, a gradient
 * wedge plus dot and icon for MAG_SENSOR, or just a dot without orientation. setLocation and
 * setOrientation store the state that drawContent reads. drawContent also records the map view
 * that hitTest later projects with. updateGeometry derives the marker size, arrow path and shader
 * from a stroke width, and drawMarker reuses them for centered previews. saveState and
 * restoreState keep location and orientation in a Bundle under keys joined to a caller prefix.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.res.DimenRes
import app.res.ids.Dimens
import app.res.ids.Drawables
import app.util.ArcAngles
import app.util.ColorUtil
import app.util.DistanceFormatter
import app.util.LineClipper
import app.util.UnitFormatter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextItem
import com.miberen.mapapp.ui.VAlign
import geo.Orientation
import geo.PointF2
import kotlin.math.min

/**
 * Map overlay that draws current location.
 *
 * @param ctx The context for resource access.
 */
class LocationOverlay(ctx: Context) : MapOverlay() {

    private val arrowFillPaint: Paint
    private val ringPaint: Paint
    private val headingPaint: Paint
    private val headingOutlinePaint: Paint
    private val accuracyPaint: Paint

    private val gradientColor: Int
    private val gradientPaint: Paint

    private lateinit var arrowPath: Path

    /**
     * Null until setLocation or restoreState supplies one; while null, drawContent draws nothing,
     * saveState writes nothing and hitTest returns false.
     */
    private var location: Location? = null

    private var pressed: Boolean = false
    /**
     * True only after a non-null orientation whose accuracy isn't SENSOR_STATUS_UNRELIABLE was
     * last set; drawContent then draws a heading instead of just the dot.
     */
    private var hasOrientation = false
    private var dotRadius = 0f
    private var headingRadius = 0f
    private var radius = 0f
    /**
     * Half the map view's width and height, taken on the first draw where centerX is still 0; it
     * caps the accuracy circle at the view's shorter half-dimension.
     */
    private var centerX = 0f
    private var centerY = 0f
    private var strokeColor = defaultStrokeColor

    private val orientation = Orientation()
    private val screenPoint = PointF2()
    private val appContext = ctx.applicationContext
    private val lineClipper = LineClipper()
    private val formatter = DistanceFormatter()
    private val arrowIcon: Drawable?
    private val arcBounds = RectF()

    private var gradientRadius: Float
    private val maxAccuracyRadius: Float
    private val accuracyLabel: TextItem
    private val tmpPoint = PointF2()
    private val touchBounds = RectF()
    private val touchSlop: Float

    /**
     * Map view of the latest drawContent; hitTest needs it to project the location, so hitTest
     * returns false before the first draw.
     */
    private var lastMapView: MapView? = null

    init {

        zIndex = 1000

        arrowFillPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
            color = Color.parseColor("#ddee5555")
        }
        ringPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
            style = Paint.Style.STROKE
        }
        headingPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.parseColor("#ccf75b03")
        }
        headingOutlinePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = Color.parseColor("#ccffffff")
            strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
        }

        accuracyPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
            color = Color.parseColor("#333333dd")
        }

        gradientColor = Color.parseColor("#1784f8")
        gradientPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = gradientColor
        }

        arrowIcon = ContextCompat.getDrawable(ctx, Drawables.arrowIcon)

        // gradientRadius must be set before updateGeometry, which builds the radial shader from
        // it; the other fields updateGeometry reads are assigned earlier.
        gradientRadius = ctx.resources.getDimension(DimenRes.iconSize)
        updateGeometry(ctx.resources.getDimension(DimenRes.strokeWidth))

        val r = ctx.resources
        maxAccuracyRadius = r.getDimension(DimenRes.maxAccuracy)
        accuracyLabel = TextItem(
            ctx, "", r.getDimension(Dimens.labelTextSize), Color.WHITE,
            Color.parseColor("#99cc3333"), HAlign.CENTER, VAlign.BOTTOM, r.getDimension(DimenRes.labelOffset)
        )

        touchSlop = ctx.resources.getDimension(DimenRes.touchSlop)
    }

    private fun drawHeadingDot(canvas: Canvas) {
        canvas.drawCircle(0f, 0f, headingRadius, headingPaint)
        canvas.drawCircle(0f, 0f, headingRadius, headingOutlinePaint)
    }

    private fun updateGeometry(strokeWidth: Float) {
        // Marker size grows with stroke width: strokeWidth 2 gives radius 31 and arrow points at
        // distance 30.
        radius = 15 * strokeWidth + 1
        val r = radius - 1

        val point = PointF()
        val p = Path()
        // The arrow has four points, each given as an angle and distance from the origin: a tip at
        // 0°, back corners at -135° and 135°, and a notch at 180° pulled in to r / 3.5 (about 8.6
        // for r 30). The path sits at the origin, so callers translate the canvas first.
        lineClipper.angleToPoint(0f, r, point)
        p.moveTo(point.x, point.y)
        lineClipper.angleToPoint(-135f, r, point)
        p.lineTo(point.x, point.y)
        lineClipper.angleToPoint(180f, r / 3.5f, point)
        p.lineTo(point.x, point.y)
        lineClipper.angleToPoint(135f, r, point)
        p.lineTo(point.x, point.y)
        p.close()
        arrowPath = p

        val r2 = appContext.resources
        // The heading dot is half the marker radius, capped by maxHeadingRadius; with radius 31 it
        // is at most 15.5.
        headingRadius = min(r2.getDimension(DimenRes.maxHeadingRadius), radius / 2)
        dotRadius = headingRadius

        val iconSize = r2.getDimensionPixelSize(DimenRes.arrowIconSize)
        arrowIcon?.setBounds(0, 0, iconSize, iconSize)

        val gradientMaxColor = Color.parseColor("#33ffffff")

        // The shader is centered at the origin to match the translated canvas in drawContent. It
        // fades from gradientColor to the edge color at gradientRadius, and CLAMP keeps the edge
        // color beyond that radius.
        gradientPaint.shader = RadialGradient(
            0f, 0f, gradientRadius, gradientColor, gradientMaxColor,
            Shader.TileMode.CLAMP
        )
    }

    private fun drawMarker(canvas: Canvas, scaled: Boolean = false, scale: Float = 1f) {
        val center = canvas.width / 2.0f
        val middle = canvas.height / 2.0f

        canvas.save()
        canvas.translate(center, middle)

        if (scaled) {
            // Scales the ring to the shorter half of the canvas times scale. For example, a
            // 200×100 canvas, radius 31 and scale 0.8 give 50 / 31 × 0.8 ≈ 1.29.
            val fitScale = min(center, middle) / radius * scale
            canvas.scale(fitScale, fitScale)
        }

        canvas.rotate(180f)

        ringPaint.color = strokeColor

        canvas.drawCircle(0f, 0f, radius, ringPaint)
        canvas.drawPath(arrowPath, arrowFillPaint)
        canvas.drawPath(arrowPath, ringPaint)

        canvas.restore()
    }

    fun setLocation(loc: Location?) {
        location = loc
    }

    fun setOrientation(o: Orientation?) {
        // A null or unreliable reading only clears the flag; the last stored orientation stays but
        // is not drawn.
        if (o == null || o.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            hasOrientation = false
        } else {
            orientation.copyFrom(o)
            hasOrientation = true
        }
    }

    /**
     * Sets the size of the marker.
     *
     * @param strokeWidth The stroke width the marker size is derived from.
     */
    @Synchronized
    fun setRadius(strokeWidth: Float) {
        updateGeometry(strokeWidth)
    }

    /**
     * Draws the current location marker.
     *
     * @param canvas The canvas to draw on.
     * @param mapView The map to draw on.
     * @param drawTarget The type of map to draw on.
     * @param matrix The current matrix.
     */
    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val loc = location ?: return

        if (centerX == 0f) {
            centerX = (mapView as View).width / 2f
            centerY = (mapView as View).height / 2f
        }

        lastMapView = mapView

        mapView.latLonToScreen(loc.latitude, loc.longitude, screenPoint, true)
        canvas.save()
        canvas.translate(screenPoint.x, screenPoint.y)

        // Reset on every draw because the accuracy branch below can leave accuracyColor on
        // ringPaint.
        ringPaint.color = strokeColor

        canvas.drawCircle(0f, 0f, radius, ringPaint)

        if (loc.hasAccuracy()) {
            val acc = loc.accuracy
            // Accuracies of 4 m or less never get a circle. Otherwise acc / metersPerPixel is the
            // circle's pixel radius, e.g. 50 m at 0.5 m/px is 100 px. The circle is drawn only
            // when that radius exceeds radius + 2, which is 33 for radius 31.
            if (acc > 4) {
                val pixels = (acc / mapView.metersPerPixel).toFloat()
                if (pixels > radius + 2) {
                    // A circle that would reach maxAccuracyRadius or the view's shorter half is
                    // replaced by a filled marker disc, an accuracyColor ring and a ± label at
                    // radius × 1.5. ringPaint keeps accuracyColor for the rest of this draw,
                    // including the GPS arrow outline.
                    if (pixels < min(maxAccuracyRadius, min(centerX, centerY))) {
                        canvas.drawCircle(0f, 0f, pixels, ringPaint)
                        canvas.drawCircle(0f, 0f, pixels, accuracyPaint)
                    } else {
                        canvas.drawCircle(0f, 0f, radius, accuracyPaint)
                        ringPaint.color = accuracyColor
                        canvas.drawCircle(0f, 0f, radius, ringPaint)
                        val txt = UnitFormatter.formatPlusMinus(acc, formatter).format(appContext)
                        accuracyLabel.text = txt
                        accuracyLabel.drawBubble(canvas, 0f, radius * 1.5f)
                    }
                }
            }
        }

        when {
            hasOrientation -> {
                val mapAzimuth = mapView.heading

                when (orientation.source) {
                    Orientation.Source.GPS_DELTA -> {
                        // Adds 180° as drawMarker does and subtracts the map heading, e.g. azimuth
                        // 90 with map heading 30 rotates by 240°; only the final restore undoes
                        // this turn.
                        canvas.rotate(orientation.azimuth + 180f - mapAzimuth)
                        canvas.drawPath(arrowPath, arrowFillPaint)
                        canvas.drawPath(arrowPath, ringPaint)
                    }

                    Orientation.Source.MAG_SENSOR -> {

                        canvas.save()
                        // Canvas arcs start from the positive x axis, so with azimuth and map
                        // heading both 0 the extra 270° turns that axis toward the screen top.
                        // startAngle centers the wedge on it, so 60° spans -30° to 30°, and
                        // ArcAngles picks the width from the sensor accuracy.
                        canvas.rotate(orientation.azimuth + 270f - mapAzimuth, 0f, 0f)

                        val r = gradientRadius
                        arcBounds.set(-r, -r, r, r)
                        val arcAngles = ArcAngles.levelFor(orientation.accuracy)
                        val startAngle = -(arcAngles.degrees / 2f)

                        canvas.drawArc(arcBounds, startAngle, arcAngles.degrees, true, gradientPaint)

                        // Restoring here leaves the dot and icon unrotated and only translated to
                        // the location; the icon's top-left corner goes at (radius, radius).
                        canvas.restore()

                        drawHeadingDot(canvas)

                        if (arrowIcon != null) {
                            canvas.save()
                            canvas.translate(radius, radius)
                            arrowIcon.draw(canvas)
                            canvas.restore()
                        }
                    }
                }
            }
            else -> drawHeadingDot(canvas)
        }

        canvas.restore()
    }

    /**
     * Draws the marker centered on the canvas.
     */
    override fun onDrawExtras(canvas: Canvas) {
        drawMarker(canvas, false)
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        val locKey = joinKey(key, "loc")
        if (savedInstanceState.containsKey(locKey)) {
            // Orientation is read back only when a location and a true hasOrientation were saved;
            // setOrientation may still clear the flag for a null or unreliable value.
            val loc = savedInstanceState.getParcelable<Location>(locKey)
            if (loc != null) {
                location = loc
                hasOrientation = savedInstanceState.getBoolean(joinKey(key, "hasOrientation"))
                if (hasOrientation) {
                    val o = savedInstanceState.getParcelable<Orientation>(joinKey(key, "orientation"))
                    setOrientation(o)
                }
            }
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        // Without a location nothing is written, so restoreState finds no location key and keeps
        // its current state. The orientation is written even when hasOrientation is false, and
        // restore then ignores it.
        val loc = location ?: return

        outState.putParcelable(joinKey(key, "loc"), loc)
        outState.putBoolean(joinKey(key, "hasOrientation"), hasOrientation)
        outState.putParcelable(joinKey(key, "orientation"), orientation)
    }

    fun getLocation(): Location? {
        return location
    }

    fun hitTest(event: MotionEvent): Boolean {
        val loc = location ?: return false
        val mapView = lastMapView ?: return false

        pressed = false
        // A hit is any touch inside a square of side 2 × touchSlop around the location's screen
        // point; touchSlop 24 accepts touches within 24 px on each axis. pressed reflects only the
        // latest test.
        mapView.locationToScreen(loc, tmpPoint)
        touchBounds.set(
            tmpPoint.x - touchSlop,
            tmpPoint.y - touchSlop,
            tmpPoint.x + touchSlop,
            tmpPoint.y + touchSlop
        )
        if (touchBounds.contains(event.x, event.y)) {
            pressed = true
            return true
        }

        return false
    }

    /**
     * Draws the marker centered on the canvas, scaled to fit it.
     *
     * @param canvas The canvas to draw on.
     * @param scale The scale of the drawing.
     */
    fun drawScaled(canvas: Canvas, scale: Float) {
        drawMarker(canvas, true, scale)
    }

    /**
     * @param color The color to set for the marker.
     */
    fun setColor(color: Int) {
        arrowFillPaint.color = color
        headingPaint.color = color
        // Fill colors change at once, while the outline color takes effect on the next draw, where
        // ringPaint is reset to strokeColor.
        strokeColor = ColorUtil.outlineColor(color)
    }

    companion object {
        private val accuracyColor = Color.parseColor("#aa0184fe")
        private val defaultStrokeColor = Color.parseColor("#cc33ee33")
    }
}
