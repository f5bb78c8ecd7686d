/*
 * Draws one line of header text centered horizontally, with a pair of horizontal lines on each
 * side that stop a fixed gap short of the text. Paints and spacing come from resources, and XML
 * attributes may override them in init. onMeasure and onDraw both fill the shared textBounds from
 * headerText, and a null headerText is treated as an empty string.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import res.DimenRes
import res.StyleableRes
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Header view drawing a centered text with two horizontal lines on each side of it.
 */
class BottomSheetHeaderView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    /**
     * Centered alignment makes the x passed to drawText the middle of the text, so onDraw can pass
     * centerX directly.
     */
    private val textPaint = Paint().apply {
        isAntiAlias = true
        textSize = resources.getDimension(DimenRes.bottomSheetTextSize)
        textAlign = Paint.Align.CENTER
        color = Color.WHITE
        typeface = Typeface.DEFAULT_BOLD
    }

    private val linePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(DimenRes.strokeWidth)
        style = Paint.Style.STROKE
        color = Color.WHITE
    }

    /**
     * Reused by onMeasure and onDraw, each of which refills it before reading it, so drawing needs
     * no new Rect.
     */
    private val textBounds = Rect()

    /**
     * Space kept free between the text's edge and the inner end of each line.
     */
    private val lineGap = resources.getDimension(DimenRes.lineGap)

    /**
     * Distance of the upper line above the lower one, which sits on the content center.
     */
    private val lineOffset = resources.getDimension(DimenRes.lineOffset)

    /**
     * Setting it schedules a redraw from any thread; it does not request a new layout, so the
     * measured height stays as it was.
     */
    var headerText: String? = null
        set(value) {
            field = value
            postInvalidate()
        }

    init {
        attrs?.let {
            val a = ctx.obtainStyledAttributes(it, StyleableRes.BottomSheetHeaderView, 0, 0)
            if (a.hasValue(StyleableRes.BottomSheetHeaderView_headerText)) {
                headerText = a.getString(StyleableRes.BottomSheetHeaderView_headerText)
            }

            if (a.hasValue(StyleableRes.BottomSheetHeaderView_textColor)) {
                textPaint.color = a.getColor(StyleableRes.BottomSheetHeaderView_textColor, Color.WHITE)
            }

            if (a.hasValue(StyleableRes.BottomSheetHeaderView_textSize)) {
                textPaint.textSize = a.getDimension(StyleableRes.BottomSheetHeaderView_textSize, textPaint.textSize)
            }

            if (a.hasValue(StyleableRes.BottomSheetHeaderView_lineColor)) {
                linePaint.color = a.getColor(StyleableRes.BottomSheetHeaderView_lineColor, Color.WHITE)
            }

            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width
        val h = height
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = (w - paddingRight).toFloat()
        val bottom = (h - paddingBottom).toFloat()

        val centerX = left + ((right - left) / 2f)
        val centerY = top + ((bottom - top) / 2)

        val text = headerText ?: ""
        textPaint.getTextBounds(text, 0, text.length, textBounds)

        // The baseline uses the full view height, not the padded area: h / 2 plus the descent.
        canvas.drawText(text, centerX, h / 2f + textPaint.descent(), textPaint)

        // Each left line ends at centerX minus half the text width minus lineGap. For example, a
        // width of 200 with no padding, text 60 wide and a gap of 8 gives left lines from 0 to 62
        // and right lines from 138 to 200; with empty text the two sides stop 2 × lineGap apart.
        canvas.drawLine(left, centerY - lineOffset, centerX - textBounds.width() / 2f - lineGap, centerY - lineOffset, linePaint)
        canvas.drawLine(left, centerY, centerX - textBounds.width() / 2f - lineGap, centerY, linePaint)

        canvas.drawLine(centerX + textBounds.width() / 2f + lineGap, centerY - lineOffset, right, centerY - lineOffset, linePaint)
        canvas.drawLine(centerX + textBounds.width() / 2f + lineGap, centerY, right, centerY, linePaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val text = headerText ?: ""
        textPaint.getTextBounds(text, 0, text.length, textBounds)

        // Only a fixed width with a height limit gets a custom height: the larger of the text
        // bounds height and the text size, plus vertical padding, so 40 and 30 with 8 + 8 padding
        // gives 56. If that is not below the limit, the default View measurement applies.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.AT_MOST) {
            val preferred = (max(textBounds.height().toDouble(), textPaint.textSize.toDouble()) + paddingTop + paddingBottom).roundToInt()
            if (preferred < heightSize) {
                setMeasuredDimension(widthSize, preferred)
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
