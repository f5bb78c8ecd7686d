/*
 * Builds a stroke-only style: an accent-coloured line at lineWidth with round caps, a highlight
 * stroke at highlightWidth, and no fill paint.
 */
package app.render

import android.content.Context
import android.graphics.Paint

import androidx.core.content.ContextCompat

import app.res.DimenRes
import app.res.ids.ColorIds

class RoundCapStrokeStyle(ctx: Context) : PaintStyle(
    ctx,
    PaintStyle.PaintFactory.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorIds.accent), ctx.resources.getDimension(DimenRes.lineWidth), Paint.Cap.ROUND),
    PaintStyle.PaintFactory.createStrokePaint(ctx, ContextCompat.getColor(ctx, ColorIds.contourHighlight), ctx.resources.getDimension(DimenRes.highlightWidth)),
    null
)
