/*
 * Holds the paints for drawing a circle marker as a colored ring over a slightly wider black ring,
 * with one color pair for normal markers and one for selected markers. Every paint is a copy of
 * the primary stroke paint, changed in color and stroke width.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat

/**
 * Paints for drawing circle markers.
 */
class MarkerPaints(ctx: Context) {
    private val primaryColor = ContextCompat.getColor(ctx, AppRes.ColorRes.marker_primary)
    private val secondaryColor = ContextCompat.getColor(ctx, AppRes.ColorRes.marker_secondary)
    private val primaryPaint: Paint
    private var haloPaint: Paint
    private val secondaryPaint: Paint
    private var secondaryHaloPaint: Paint
    private val radius: Float

    init {
        primaryPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = primaryColor
            strokeWidth = ctx.resources.getDimension(AppRes.DimenRes.marker_stroke_width)
        }

        haloPaint = Paint(primaryPaint).apply {
            color = Color.BLACK
            // Widening the stroke by the outline width lets a black edge show on both sides of the
            // colored ring drawn over it.
            strokeWidth += ctx.resources.getDimension(AppRes.DimenRes.outline_width)
        }

        secondaryPaint = Paint(primaryPaint).apply {
            color = secondaryColor
            // The selected ring takes its stroke width from the padding dimension, not the marker
            // stroke width.
            strokeWidth = ctx.resources.getDimension(AppRes.DimenRes.padding)
        }

        secondaryHaloPaint = Paint(secondaryPaint).apply {
            color = Color.BLACK
            strokeWidth += ctx.resources.getDimension(AppRes.DimenRes.outline_width)
        }

        radius = ctx.resources.getDimension(AppRes.DimenRes.marker_radius)
    }

    /**
     * Draw a marker at chosen [x] and [y] which can be selected or not - specified by the
     * [selected] property.
     */
    fun drawMarker(c: Canvas, x: Float, y: Float, selected: Boolean) {
        // The halo goes down first so the colored ring covers its middle.
        c.drawCircle(x, y, radius, if (selected) secondaryHaloPaint else haloPaint)
        c.drawCircle(x, y, radius, if (selected) secondaryPaint else primaryPaint)
        // The center dot always uses the black halo paint, so its size follows that paint's stroke
        // width.
        c.drawPoint(x, y, haloPaint)
    }
}
