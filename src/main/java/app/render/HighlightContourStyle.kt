package app.render

import android.content.Context

import androidx.core.content.ContextCompat

import app.res.DimenRes
import app.res.ids.ColorIds

/**
 * Create an instance with the default paints.
 *
 */
class HighlightContourStyle(ctx: Context) : StyledOverlay(
    ctx,
    PaintStyle.PaintFactory.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorIds.contour)),
    PaintStyle.PaintFactory.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorIds.contourHighlight)),
    PaintStyle.PaintFactory.createFillPaint(ContextCompat.getColor(ctx, ColorIds.accent)),
    ctx.resources.getDimension(DimenRes.highlightWidth)
)
