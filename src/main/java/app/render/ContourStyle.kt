/*
 * Supplies the default circle style: literal contour and fill colours, a highlight colour from
 * resources, and the highlightWidth dimension as the last constructor argument.
 */
package app.render

import android.content.Context
import android.graphics.Color

import androidx.core.content.ContextCompat

import app.res.DimenRes
import app.res.ids.ColorIds

class ContourStyle(ctx: Context) : StyledOverlay(
    ctx,
    PaintStyle.PaintFactory.createStrokePaint(ctx, Color.parseColor("#cc333333")),
    PaintStyle.PaintFactory.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorIds.contourHighlight)),
    PaintStyle.PaintFactory.createFillPaint(Color.parseColor("#333333cc")),
    ctx.resources.getDimension(DimenRes.highlightWidth)
)
