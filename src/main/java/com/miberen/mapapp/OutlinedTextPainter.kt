/*
 * Draws outlined text by painting the same string twice at the same point, first with a white
 * stroke paint and then with a black fill paint on top. The stroke paint starts as a copy of the
 * fill paint, so alignment, typeface and size match, and the size setter keeps the two in sync.
 * setTextColor also picks a contrasting outline color.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import appres.DimenRes
import app.util.ColorUtil
import app.util.TextUtils2
import kotlin.math.max

/**
 * Helper class to draw outlined text.
 *
 * @param ctx the context, needed to get resources.
 */
class OutlinedTextPainter(ctx: Context) {

    private val fillPaint: Paint = Paint().apply {
        isAntiAlias = true
        textSize = ctx.resources.getDimension(DimenRes.textSize)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
        style = Paint.Style.FILL
        strokeWidth = 0f
        color = Color.BLACK
    }

    private val outlineWidth: Float = ctx.resources.getDimension(DimenRes.outlineWidth)
    /**
     * The copy takes size, typeface, centre alignment and anti-aliasing from fillPaint, so it must
     * be created after it.
     */
    private val strokePaint: Paint = Paint(fillPaint).apply {
        style = Paint.Style.STROKE
        strokeWidth = outlineWidth
        this.color = Color.WHITE
    }

    // -1 leaves the text unchanged
    var transliterationMode = -1

    fun getTextSize() = fillPaint.textSize

    private fun transliterate(text: String): String = if (transliterationMode == -1) {
        text
    } else {
        TextUtils2.truncate(text, transliterationMode, true)
    }

    /**
     * Draw the text onto the given canvas at the given point.
     */
    fun drawText(c: Canvas, text: String, xCoord: Float, yCoord: Float) {
        val t = transliterate(text)
        // The stroke goes first, so the fill covers the inner half of the outline.
        c.drawText(t, xCoord, yCoord, strokePaint)
        c.drawText(t, xCoord, yCoord, fillPaint)
    }

    fun measureText(text: String, bounds: Rect): Rect {
        val t = transliterate(text)
        // Bounds come from the fill paint, so the outline width is not included; the caller's Rect
        // is filled and returned.
        fillPaint.getTextBounds(t, 0, t.length, bounds)
        return bounds
    }

    fun setStrokeColor(strokeColor: Int) {
        this.strokePaint.color = strokeColor
    }

    fun setStrokeWidth(strokeWidth: Float) {
        this.strokePaint.strokeWidth = strokeWidth
    }

    fun setTextColor(color: Int) {
        fillPaint.color = color
        // This replaces any outline color set earlier with setStrokeColor.
        setStrokeColor(ColorUtil.contrastColor(color))
    }

    fun setTextSize(size: Float) {
        fillPaint.textSize = size
        strokePaint.textSize = size
        // The outline grows with the size: size 40 gives 40 / 10 = 4, unless outlineWidth is
        // larger. This replaces any width set earlier with setStrokeWidth.
        setStrokeWidth(max(outlineWidth, size / 10f))
    }
}
