package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import app.overlay.MapOverlay.DrawTarget
import app.overlay.MapOverlay
import com.miberen.mapapp.MapView
import geo.GeoPoint
import geo.PointF2

/**
 * Markers that move over the map, e.g. the position of a track walk-through.
 */
object MarkerOverlay {

    /**
     * One marker: a dot at [getPoint] with a label of one or more lines below it. Add [overlay] to a
     * map view to draw it.
     *
     * @param name the first label text (until [setLabel]).
     */
    class Waypoint(ctx: Context, name: String?) {

        private val point = GeoPoint()
        private var label: List<String> = if (name.isNullOrEmpty()) emptyList() else listOf(name)
        private var visible = false
        private var followMode = false
        private var inView = false

        private val density = ctx.resources.displayMetrics.density
        private val radius = 7f * density
        private val padding = 3f * density

        private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.rgb(0xd3, 0x2f, 0x2f)
        }
        private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
            color = Color.WHITE
        }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 13f * density
            textAlign = Paint.Align.CENTER
        }
        private val backgroundPaint = Paint().apply {
            color = Color.argb(0xb0, 0, 0, 0)
        }

        /** Draws this marker; add it to the map view. */
        val overlay: MapOverlay = object : MapOverlay() {
            private val screenPoint = PointF2()
            private val viewBounds = Rect()

            override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
                mapView.getViewBounds(viewBounds)
                mapView.geoToViewPixel(point, screenPoint)
                inView = viewBounds.contains(screenPoint.x.toInt(), screenPoint.y.toInt())
                if (!visible || !inView) return

                c.drawCircle(screenPoint.x, screenPoint.y, radius, dotPaint)
                c.drawCircle(screenPoint.x, screenPoint.y, radius, ringPaint)
                if (label.isEmpty()) return

                val lineHeight = textPaint.textSize + padding
                val width = label.maxOf { textPaint.measureText(it) } + 2 * padding
                val top = screenPoint.y + radius + padding
                c.drawRect(
                    screenPoint.x - width / 2, top,
                    screenPoint.x + width / 2, top + label.size * lineHeight + padding, backgroundPaint
                )
                var y = top + padding - textPaint.ascent()
                for (line in label) {
                    c.drawText(line, screenPoint.x, y, textPaint)
                    y += lineHeight
                }
            }
        }

        /** The marker's position; set it in place to move the marker. */
        fun getPoint(): GeoPoint = point

        /** Sets the label; lines are separated by '\n'. */
        fun setLabel(text: String?) {
            label = text?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()
        }

        fun setVisible(visible: Boolean) {
            this.visible = visible
        }

        fun isVisible(): Boolean = visible

        /** Whether the map should keep the marker centred. */
        fun isFollowMode(): Boolean = followMode

        fun setFollowMode(follow: Boolean) {
            followMode = follow
        }

        /** Whether the marker lay inside the map view at the last draw. */
        fun isInView(): Boolean = inView
    }
}
