package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * A single-line text view that shrinks its text size so the text fits its width.
 * [typicalTextLength] (when > 0) sizes the text for that many characters, so the size does
 * not jump while the value changes.
 */
open class AdjustingTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyle) {

    /** The text size set by the layout / caller: the largest size used. */
    private var maxTextSize: Float = textSize

    private val measurePaint = Paint()

    /** Number of characters to size the text for (0: the current text). */
    var typicalTextLength: Int = 0
        set(value) {
            field = value
            adjustTextSize(width)
        }

    /** Sets the largest text size (px). */
    fun setMaxTextSize(px: Float) {
        maxTextSize = px
        adjustTextSize(width)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw) adjustTextSize(w)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        adjustTextSize(width)
    }

    private fun adjustTextSize(viewWidth: Int) {
        val available = viewWidth - paddingLeft - paddingRight
        if (available <= 0 || maxTextSize <= 0f) return
        // measure the longest line (multi-line values are split by '\n')
        val sample = if (typicalTextLength > 0) "0".repeat(typicalTextLength)
        else (text?.toString() ?: "").split('\n').maxByOrNull { it.length } ?: ""
        if (sample.isEmpty()) return
        measurePaint.set(paint)
        measurePaint.textSize = maxTextSize
        val w = measurePaint.measureText(sample)
        val size = if (w > available) maxTextSize * available / w else maxTextSize
        if (size != textSize) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
