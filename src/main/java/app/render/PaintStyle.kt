/*
 * Holds the contour, highlight and optional fill paints that every style carries. It also provides
 * factory functions that build anti-aliased stroke and fill paints.
 */
package app.render

import android.content.Context
import android.graphics.Paint

import androidx.annotation.ColorInt

import app.res.DimenRes

/**
 * Base class holding the contour, highlighted contour and optional fill paints.
 */
abstract class PaintStyle(ctx: Context, val contourPaint: Paint, val highlightPaint: Paint, val fillPaint: Paint?) {
    
    /**
     * These functions live in a companion so that subclass constructor arguments can call them
     * before any instance exists.
     */
    companion object PaintFactory {

        fun createFillPaint(@ColorInt color: Int): Paint {
	        return Paint().apply {
	            isAntiAlias = true
	            setColor(color)
	            style = Paint.Style.FILL
	        }
        }

        /**
         * The width defaults to the contourWidth dimension. The cap is set only when one is given;
         * otherwise Paint's default cap stays.
         */
        fun createStrokePaint(ctx: Context, @ColorInt color: Int, strokeWidth: Float = ctx.resources.getDimension(DimenRes.contourWidth), cap: Paint.Cap? = null) = Paint().apply {
            isAntiAlias = true
            setColor(color)
            style = Paint.Style.STROKE
            setStrokeWidth(strokeWidth)
            cap?.let { setStrokeCap(it) }
        }
    }

    /**
     * Read from its own dimension, separate from the widths given to the paints.
     */
    val strokeWidth: Float = ctx.resources.getDimension(DimenRes.strokeWidth)
    var visible = true
        private set
}
