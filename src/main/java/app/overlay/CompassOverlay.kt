/*
 * Draws a fixed compass near the canvas origin on every draw: a translucent ring, a two-tone
 * needle turned by the map's mapRotation, and a small dot at the pivot. The two needle halves are
 * built once as paths in init around the point padding + halfSize. drawCompass reuses the same
 * paths for both ends by turning the canvas a further 180° and switching colors. Paint colors and
 * styles are reset on every draw, so the shared paints carry nothing between frames.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import app.res.DimenRes
import com.miberen.mapapp.MapView

class CompassOverlay(ctx: Context) : MapOverlay() {

    private val ringColor = Color.parseColor("#88888888")
    private val northColor = Color.parseColor("#ffcc3333")
    private val northShadeColor = Color.parseColor("#ff990000")
    private val southColor = Color.parseColor("#ffcccccc")
    private val southShadeColor = Color.parseColor("#fff0f0f0")

    private val fillPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }

    private val strokePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
    }

    private val size = ctx.resources.getDimension(DimenRes.iconSize)
    private val halfSize = size / 2f
    private val northArrow = Path()
    private val southArrow = Path()
    private val padding = ctx.resources.getDimension(DimenRes.compassPadding)
    /**
     * Ring radius is size minus padding. For example, size 48 and padding 8 give a radius of 40,
     * while the needle center sits at 8 + 24 = 32.
     */
    private val ringRadius = size - padding
    private val arrowWidth = size / 8f

    /**
     * Each path is one half of a needle pointing toward negative y: northArrow lies left of the
     * center line and southArrow right of it. Both are arrowWidth × 3.5 long, so size 48 gives
     * width 6 and length 21.
     */
    init {
        val w2 = arrowWidth
        val center = padding + halfSize

        northArrow.reset()
        northArrow.moveTo(center, center)
        northArrow.lineTo(center - w2, center)
        northArrow.lineTo(center, center - w2 * 3.5f)
        northArrow.lineTo(center, center)
        northArrow.close()

        southArrow.reset()
        southArrow.moveTo(center, center)
        southArrow.lineTo(center + w2, center)
        southArrow.lineTo(center, center - w2 * 3.5f)
        southArrow.lineTo(center, center)
        southArrow.close()
    }

    private fun drawCompass(canvas: Canvas, mapView: MapView) {
        strokePaint.style = Paint.Style.FILL
        strokePaint.color = ringColor
        val center = padding + halfSize
        canvas.drawCircle(center, center, ringRadius, strokePaint)

        canvas.save()
        // The rotation pivots on the needle center so the center stays in place. The save above
        // lets restore undo both this turn and the 180° turn below before the center dot is drawn.
        canvas.rotate(mapView.mapRotation, center, center)

        fillPaint.color = northColor
        canvas.drawPath(northArrow, fillPaint)
        fillPaint.color = northShadeColor
        canvas.drawPath(southArrow, fillPaint)

        // Another 180° turn makes the same two paths point the other way, where they are filled
        // with the south colors.
        canvas.rotate(180f, center, center)

        fillPaint.color = southColor
        canvas.drawPath(northArrow, fillPaint)
        fillPaint.color = southShadeColor
        canvas.drawPath(southArrow, fillPaint)

        canvas.restore()

        strokePaint.style = Paint.Style.FILL
        strokePaint.color = -0x1
        canvas.drawCircle(center, center, arrowWidth / 4f, strokePaint)
    }

    /**
     * Draws the compass rose.
     *
     * @param canvas The canvas to draw on.
     * @param mapView The map to draw on.
     * @param drawTarget The type of map to draw on.
     * @param matrix The current matrix.
     */
    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // drawTarget and matrix are ignored, so the compass looks the same for every target.
        drawCompass(canvas, mapView)
    }
}
