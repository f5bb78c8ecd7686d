package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import androidx.annotation.ColorInt

import AppRes

/**
 * Text within a simple callout shape.
 */
class TextItem(
    context: Context, text: String? = null,
    textSize: Float = context.resources.getDimension(AppRes.DimenRes.text_size),
    @ColorInt textColor: Int = Color.BLACK,
    @ColorInt fillColor: Int = Color.WHITE,
    hAlign: HorizontalPosition = HorizontalPosition.CENTER,
    vAlign: VerticalPosition = VerticalPosition.CENTER,
    cornerRadius: Float = context.resources.getDimension(AppRes.DimenRes.corner_radius)
) :
    CalloutBackground(context, fillColor, hAlign, vAlign, cornerRadius) {

    /**
     * The text that is displayed.
     */
    var _text: String? = null
        set(value) {
            if (field != null && value != null && field?.startsWith(value) == true) return
            if (value != null) setText(value)
            field = value
        }

    /**
     * The paint used for the text drawing.
     */
    val textPaint = TextPaint().apply {
        color = textColor
        isAntiAlias = true
        this.textSize = textSize
        textAlign = Paint.Align.LEFT
    }

    private val textBounds = Rect()

    init {
        if (text != null) _text = text
    }

    fun setTextSize(size: Float) {
        textPaint.textSize = size
    }

    override fun getText(): String? = _text

    override fun drawContent(canvas: Canvas) {
        getText()?.also { canvas.drawText(it, 0f, 0f, textPaint) }
    }

    override fun isDrawEnabled(): Boolean {
        val t = getText() ?: return false
        return !t.isBlank()
    }

    override fun setText(value: String) {
        textPaint.getTextBounds(value, 0, value.length, textBounds)

        bounds.apply {
            set(textBounds)
            inset(-textSize, -textSize)
        }

        arrowHeight = bounds.width() / 2f
        arrowBase = bounds.height() / 2f
    }
}
