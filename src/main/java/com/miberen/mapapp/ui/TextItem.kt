/*
 * Draws one string inside a callout shape supplied by CalloutBackground. Whenever the text or text
 * size changes, layoutText measures the string with textPaint and resizes the inherited bounds and
 * arrow from it, so the shape follows the text. drawContent then writes the text at the canvas
 * origin with that paint, and null or blank text turns drawing off through isDrawEnabled.
 */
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
    hAlign: HAlign = HAlign.CENTER,
    vAlign: VAlign = VAlign.CENTER,
    cornerRadius: Float = context.resources.getDimension(AppRes.DimenRes.corner_radius)
) :
    CalloutBackground(context, fillColor, hAlign, vAlign, cornerRadius) {

    /**
     * The text that is displayed.
     */
    var _text: String? = null
        set(value) {
            // An equal non-null value returns early, so setting the same text again skips
            // re-measuring.
            if (field != null && value != null && field == value) return
            // Layout runs before the field is assigned, and only for non-null text; setting null
            // leaves the previous bounds in place.
            if (value != null) layoutText(value)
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

    /**
     * Declared after textPaint and textBounds, so both exist before the initial text is measured.
     */
    init {
        if (text != null) _text = text
    }

    override var textSize: Float
        get() = textPaint.textSize
        set(size) {
            textPaint.textSize = size
            // A size change re-measures the current text so the callout grows or shrinks with it.
            _text?.let { layoutText(it) }
        }

    override var text: String?
        get() = _text
        set(value) {
            _text = value
        }

    /** Sets the distance of the callout from its anchor point. */
    fun position(offset: Float) {
        this.offset = offset
    }

    override fun drawContent(canvas: Canvas) {
        text?.also { canvas.drawText(it, 0f, 0f, textPaint) }
    }

    override val isDrawEnabled: Boolean
        get() {
            val t = text ?: return false
            return !t.isBlank()
        }

    override fun layoutText(value: String) {
        textPaint.getTextBounds(value, 0, value.length, textBounds)

        bounds.apply {
            set(textBounds)
            // A negative inset grows the rect by the base class's textSize on every side. With
            // text bounds 100x20 and a textSize of 10, this gives 120x40, then an arrowHeight of
            // 60 and an arrowBase of 20.
            inset(-super.textSize, -super.textSize)
        }

        arrowHeight = bounds.width() / 2f
        arrowBase = bounds.height() / 2f
    }
}
