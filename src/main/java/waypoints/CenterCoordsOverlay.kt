/*
 * Writes the map center's coordinates, in the format CoordFormatter gives, as centered text on a
 * translucent white box near the bottom edge of the map view. Sizes scale with display density.
 */
package waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.overlay.MapOverlay
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.MapView
import geo.GeoPoint

/**
 * View overlay that writes the coordinates of the map center (in the coordinate format of the
 * settings) at the bottom of the map.
 */
class CenterCoordsOverlay(ctx: Context) : MapOverlay() {

    private val formatter = CoordFormatter.createFormatter(ctx)

    private val center = GeoPoint()

    private val density = ctx.resources.displayMetrics.density

    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        textSize = 14f * density
        textAlign = Paint.Align.CENTER
    }

    private val backPaint = Paint().apply {
        color = Color.argb(0xaa, 0xff, 0xff, 0xff)
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // Drawing is skipped when the map view is not an Android View, because its width and
        // height are needed.
        val view = mapView as? View ?: return
        mapView.getMapCenter(center)
        val text = formatter.format(center.latitude, center.longitude, " ")
        val x = view.width / 2f
        val y = view.height - 8f * density
        // Half the text width plus a 4dp margin; the box reaches from one text size above the
        // baseline to 4dp below it.
        val w = textPaint.measureText(text) / 2f + 4f * density
        c.drawRect(x - w, y - textPaint.textSize, x + w, y + 4f * density, backPaint)
        c.drawText(text, x, y, textPaint)
    }
}
