/*
 * Builds a style whose contour, highlight and fill colours all come from colour resources, with
 * both strokes at the default contour width.
 */
package app.render

import android.content.Context

import androidx.core.content.ContextCompat

import app.res.ids.ColorIds

class FillContourStyle(ctx: Context) : PaintStyle(
    ctx,
    PaintStyle.PaintFactory.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorIds.contour)),
    PaintStyle.PaintFactory.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorIds.contourHighlight)),
    PaintStyle.PaintFactory.createFillPaint(ContextCompat.getColor(ctx, ColorIds.accent))
)
