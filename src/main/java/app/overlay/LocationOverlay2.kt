/*
 * Draws one waypoint's position as a filled circle inside a larger outline circle, with a text
 * balloon that reports its details. The waypoint comes from the saved state bundle and is written
 * back there on save. Location updates store distance and bearing on the waypoint as properties
 * under fixed keys. Each update then rebuilds the balloon text from the title, description,
 * altitude and those properties. Drawing flips the balloon's vertical alignment depending on
 * whether the point sits near the top of the view.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.text.Layout
import android.view.View
import androidx.core.content.ContextCompat
import app.util.DistanceCalculator
import app.util.DistanceFormatter
import app.util.UnitFormatter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ui.Anchor
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VAlign
import geo.PointF2
import geo.Waypoint

/**
 * Shows a circle for a position on a map.
 */
class LocationOverlay2(ctx: Context, color: Int, radius: Float, maxWidth: Float, private val latLabel: String?, private val distanceLabel: String?, private val bearingLabel: String?) : MapOverlay() {

    /**
     * The overlay info.
     */
    private var info: Waypoint? = null
    /**
     * Flags from the last applyLocation call that updateLocation reuses; both start false.
     */
    private var wantDistance = false
    private var wantBearing = false

    private val radius: Float
    private val fillPaint: Paint
    private val outlinePaint: Paint
    private val outerRadius: Float
    private val spacing: Int
    private val padding: Int
    private val margin: Int
    private val formatter = DistanceCalculator()
    private val balloonPaint: Paint
    private val balloon: TextLabel
    private val screenPoint = PointF2()
    private val context: Context
    private val unitSettings: DistanceFormatter = DistanceFormatter()

    init {
        this.context = ctx
        this.radius = radius

        fillPaint = Paint().apply {
            isAntiAlias = true
            this.color = color
        }

        outlinePaint = Paint(fillPaint).apply {
            this.color = ContextCompat.getColor(ctx, AppRes.ColorRes.location_outline)
        }

        // The outline circle has twice the fill radius, so it shows as a ring as wide as the fill
        // radius.
        outerRadius = radius * 2f

        balloonPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            this.color = ContextCompat.getColor(ctx, AppRes.ColorRes.balloon_stroke)
            strokeWidth = ctx.resources.getDimension(AppRes.DimenRes.outline_width)
        }

        // No text is passed at first; updateBalloonText sets it once a waypoint is known.
        balloon = TextLabel(ctx, null, maxWidth, ContextCompat.getColor(ctx, AppRes.ColorRes.balloon_text), ContextCompat.getColor(ctx, AppRes.ColorRes.balloon_background),
                Layout.Alignment.ALIGN_CENTER, HAlign.CENTER, VAlign.TOP).apply {
            shapeType = Anchor.BubbleShape.RectWithArrow
            this.outlinePaint = balloonPaint
            val labelOffset = ctx.resources.getDimension(AppRes.DimenRes.balloon_offset)
            offset = labelOffset
            cornerRadius = labelOffset
            // Corner radius and offset both use the balloon offset dimension, and the text size is
            // half of it.
            textSize = labelOffset / 2f
            trackBounds = true
        }

        val res = ctx.resources

        margin = res.getDimensionPixelSize(AppRes.DimenRes.overlay_margin)
        padding = res.getDimensionPixelSize(AppRes.DimenRes.padding)
        // Spacing uses the same padding dimension.
        spacing = padding
        zIndex = 500
    }

    /**
     * Set the scale of the balloon.
     */
    fun setBalloonScale(scale: Float) {
        balloon.setScale(scale)
    }

    /** Set the text size of the balloon. */
    fun setTextSize(size: Float) {
        balloon.textSize = size
    }

    /**
     * Rebuilds the balloon text from the current waypoint.
     */
    fun refreshBalloon() {
        info?.let {
            updateBalloonText(it, null)
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)
        // The waypoint is stored under the bare key, while the base class keeps visibility under
        // the key with "_visible" appended, so the two entries don't collide.
        if (savedInstanceState.containsKey(key)) {
            savedInstanceState.getParcelable<Waypoint>(key)?.let {
                info = it
                // The text is rebuilt at once so the balloon is not left empty until the next
                // location update.
                updateBalloonText(it, null)
            }
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)
        // Nothing is written when no waypoint is set, so a later restore keeps info unchanged.
        info?.let {
            outState.putParcelable(key, it)
        }
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val wp = info ?: return

        mapView.locationToScreen(wp.location, screenPoint)

        // The threshold is a quarter of the view height: in an 800 px view it is 200, so a point
        // at y = 150 gets VAlign.BOTTOM and one at y = 300 gets VAlign.TOP.
        val halfMapViewHeight = (mapView as View).height * 0.25

        balloon.vAlign = if (screenPoint.y < halfMapViewHeight) VAlign.BOTTOM else VAlign.TOP

        c.save()
        c.translate(screenPoint.x, screenPoint.y)
        // The outline is drawn first so the smaller fill circle covers its middle.
        c.drawCircle(0f, 0f, outerRadius, outlinePaint)
        c.drawCircle(0f, 0f, radius, fillPaint)
        c.restore()

        // Drawn after restore, so it takes absolute screen coordinates instead of the translated
        // origin.
        balloon.draw(c, screenPoint.x, screenPoint.y)
    }

    /**
     * @return `false` if no waypoint is set.
     */
    fun updateLocation(loc: Location): Boolean {
        return applyLocation(loc, wantDistance, wantBearing)
    }

    private fun applyLocation(location: Location, distance: Boolean, bearing: Boolean): Boolean {
        val info = info ?: return false
        // The property writes and the text rebuild happen under the waypoint's own lock.
        synchronized(info) {
            if (distance) {
                // The property keys here must match those read back in updateBalloonText.
                info.setProperty("dk_d", formatter.distance(location, info.location))
            }
            if (bearing) {
                info.setProperty("dk_b", formatter.bearing(location, info.location))
            }
            updateBalloonText(info, null)
        }

        wantDistance = distance
        wantBearing = bearing
        return true
    }

    private fun updateBalloonText(wp: Waypoint, str: String?) {
        // A given string is used as it stands; otherwise the text is built from the waypoint.
        val text = if (str != null) {
            str
        } else {
            // Lines come in a fixed order: title, description if not blank, altitude, distance,
            // bearing, then any extra text under "dk_ai". Each optional line starts with a newline
            // and, where a label is set, a "label: " prefix.
            with(StringBuilder()) {
                append(wp.title)

                val description = wp.description
                if (!description.isNullOrBlank()) {
                    append("\n")
                    append(wp.description)
                }
                if (wp.hasAltitude()) {
                    append("\n")
                    if (latLabel != null) {
                        append(latLabel + ": ")
                    }
                    append(UnitFormatter.formatElevation(wp.altitude.toDouble(), unitSettings).format(context))
                }
                if (wp.hasProperty("dk_d")) {
                    append("\n")
                    if (distanceLabel != null) {
                        append(distanceLabel + ": ")
                    }
                    // The cast throws if the property holds something other than a Double, as it
                    // does for the bearing cast below.
                    val dDist = wp.getProperty("dk_d") as Double
                    append(UnitFormatter.formatDistanceDefault(dDist, unitSettings).format(context))
                }
                if (wp.hasProperty("dk_b")) {
                    append("\n")
                    if (bearingLabel != null) {
                        append(bearingLabel + ": ")
                    }
                    val fBearing = (wp.getProperty("dk_b") as Double).toFloat()
                    append(UnitFormatter.formatBearing(fBearing, unitSettings).formatWithStyle(context, DistanceFormatter.Style.SHORT))
                }
                if (wp.hasProperty("dk_ai")) {
                    append("\n")
                    append(wp.getProperty("dk_ai") as String)
                }
                toString()
            }
        }

        balloon.text = text
    }

    companion object
}
