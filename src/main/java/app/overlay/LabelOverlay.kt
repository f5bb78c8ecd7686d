/*
 * Keeps a list of waypoints and draws each one on the map as an icon, with an optional text box
 * below it. On each draw it turns every visible waypoint's geo point into a view pixel. It then
 * records whether the pixel lies in the view and whether it lies in an inner margin, and draws the
 * icon and label from those results. Each Waypoint measures and lays out its own text when setText
 * is called, using the overlay's shared text paint, padding and width limit.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.MapView
import com.miberen.mapapp.WaypointIcons
import geo.GeoPoint
import geo.PointF2

/**
 * Draws icons at geo points, each with an optional text label.
 */
class LabelOverlay(ctx: Context) : MapOverlay() {

    /**
     * Waypoints are kept and drawn in the order they were added, so a later label paints over an
     * earlier one where they overlap.
     */
    private val labels = ArrayList<Waypoint>()
    private val iconProvider = WaypointIcons(ctx)
    /**
     * A scratch point reused for every waypoint on every frame and overwritten by each projection.
     */
    private val screenPoint = PointF2()
    private val backgroundPaint: Paint
    private val textPaint: TextPaint
    private val labelRect = RectF()
    private val viewBounds = Rect()
    /**
     * The view bounds shrunk by insetSize on every side; a projected point outside it is flagged
     * through setOutsideInset.
     */
    private val insetBounds = Rect()
    private val textPadding: Int
    private val maxLabelWidth: Float
    private val verticalOffset: Float
    private val insetSize: Int

    init {
        backgroundPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = ContextCompat.getColor(ctx, AppRes.ColorRes.label_background)
        }

        textPaint = TextPaint().apply {
            isAntiAlias = true
            textSize = ctx.resources.getDimension(AppRes.DimenRes.label_text_size)
            typeface = Typeface.DEFAULT
            color = ContextCompat.getColor(ctx, AppRes.ColorRes.label_text)
        }

        val res = ctx.resources
        textPadding = res.getDimensionPixelSize(AppRes.DimenRes.padding)
        maxLabelWidth = res.getDimension(AppRes.DimenRes.label_max_width)
        verticalOffset = res.getDimension(AppRes.DimenRes.marker_radius)
        insetSize = res.getDimensionPixelSize(AppRes.DimenRes.view_inset)
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.getViewBounds(viewBounds)
        insetBounds.set(viewBounds)
        // A positive inset shrinks the rect, e.g. a 1080 px wide view with an inset of 24 leaves
        // an inner width of 1032.
        insetBounds.inset(insetSize, insetSize)

        for (l in labels) {
            if (!l.isVisible()) continue

            mapView.geoToViewPixel(l.getLocation(), screenPoint)
            val intX = screenPoint.x.toInt()
            val intY = screenPoint.y.toInt()
            // The projected float pixel is truncated to int for Rect.contains; the icon is drawn
            // only when the point falls inside the view bounds.
            val inset = viewBounds.contains(intX, intY)
            l.setDrawIcon(inset)
            l.setOutsideInset(!insetBounds.contains(intX, intY))
            if (!l.isDrawIcon()) continue

            with(l.getIcon()) {
                drawAt(c, screenPoint)
            }

            if (!l.shouldDrawLabel()) continue

            // Save and restore keep each label's translations from adding up across the loop.
            c.save()
            c.translate(screenPoint.x, screenPoint.y)

            // Not null here, because shouldDrawLabel needs text and setText assigns text together
            // with the bounds and the layout.
            val r = l.getTextBounds()!!
            // textBounds starts at the origin, so centerX is half its width; a 120 px box shifts
            // left 60 px to center it on the point and moves down by the marker radius.
            c.translate(-r.centerX().toFloat(), verticalOffset)
            labelRect.set(
                r.left.toFloat(),
                r.top.toFloat(),
                r.right.toFloat(),
                r.bottom.toFloat()
            )
            c.drawRect(labelRect, backgroundPaint)

            with(l.getTextLayout()!!) {
                draw(c)
            }

            c.restore()
        }
    }

    fun addLabel(lat: Double, lon: Double): Waypoint {
        // Every added waypoint gets the green icon; the !! throws if the provider returns none.
        val icon = iconProvider.getIcon(WaypointIcons.WaypointType.WAYPOINT_GREEN)!!
        return Waypoint(icon, lat, lon).also {
            labels.add(it)
        }
    }

    /**
     * Inner so that text layout can use the overlay's textPaint, textPadding and maxLabelWidth; a
     * new waypoint is visible and draws its icon, but its label stays off until
     * setLabelEnabled(true) and a non-null setText.
     */
    inner class Waypoint(private val mapIcon: WaypointIcons.MapIcon, private val location: GeoPoint) {

        private var visible: Boolean = true
        private var drawIcon: Boolean = true
        private var labelEnabled = false
        private var outsideInset = false
        private var textBounds: Rect? = null
        private var textLayout: StaticLayout? = null
        private var text: String? = null
        private val scratchRect = Rect()

        fun getLocation(): GeoPoint = location

        fun getIcon(): WaypointIcons.MapIcon = mapIcon

        fun isDrawIcon(): Boolean = drawIcon

        fun getTextBounds(): Rect? = textBounds

        fun getTextLayout(): StaticLayout? = textLayout

        fun isVisible(): Boolean = visible

        fun isOutsideInset(): Boolean = outsideInset

        fun setVisible(newState: Boolean) {
            visible = newState
        }

        fun setOutsideInset(newState: Boolean) {
            outsideInset = newState
        }

        /**
         * A null argument leaves any earlier text, layout and bounds unchanged.
         */
        fun setText(newText: String?) {
            if (newText != null) {
                val rawSplit = Regex("\n").split(newText, 0)
                // Trailing empty pieces are dropped so a final newline adds no line to the
                // measurement, but the layout below still gets the full text.
                val cleanSplit = rawSplit.dropLastWhile {
                    it.isEmpty()
                }

                val lines = cleanSplit.toTypedArray()

                val lineWidth = Math.min(lines.fold(0) { acc, line ->
                    textPaint.getTextBounds(line, 0, line.length, scratchRect)
                    scratchRect.inset(-textPadding, -textPadding)
                    return@fold if (scratchRect.width() > acc) {
                        scratchRect.width()
                    } else {
                        acc
                    }
                }.toFloat(), maxLabelWidth).toInt()

                // Lines are centered, with textPadding added as extra spacing between lines.
                textLayout = StaticLayout(
                    newText,
                    textPaint,
                    lineWidth,
                    Layout.Alignment.ALIGN_CENTER,
                    1f,
                    textPadding.toFloat(),
                    true
                )
                textBounds = Rect(0, 0, textLayout!!.width, textLayout!!.height)
                text = newText
            }
        }

        fun shouldDrawLabel() = labelEnabled && text != null

        fun setDrawIcon(newState: Boolean) {
            drawIcon = newState
        }

        fun setLabelEnabled(state: Boolean) {
            labelEnabled = state
        }

        constructor(mapIcon: WaypointIcons.MapIcon, lat: Double, lon: Double) : this(mapIcon, GeoPoint(lat, lon))
    }
}
