package pdf

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.ceil
import kotlin.math.max

/**
 * A text of a PDF page, wrapped to the element's width.
 */
class PdfText(private val text: String) : PdfElement() {

    private val paint = TextPaint().apply {
        isAntiAlias = true
        color = Color.BLACK
        textSize = 12f
    }

    fun setTextSize(size: Float) {
        paint.textSize = size
    }

    fun setTypeface(typeface: Typeface?) {
        paint.typeface = typeface
    }

    private fun layoutFor(width: Int): StaticLayout {
        val alignment = when (align) {
            PdfElement.Align.Left -> Layout.Alignment.ALIGN_NORMAL
            PdfElement.Align.Center -> Layout.Alignment.ALIGN_CENTER
            PdfElement.Align.Right -> Layout.Alignment.ALIGN_OPPOSITE
        }
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, max(1, width))
            .setAlignment(alignment)
            .build()
    }

    override fun measureHeight(width: Int): Int = layoutFor(width - 2 * padding).height + 2 * padding

    override fun measureWidth(): Int = ceil(paint.measureText(text)).toInt() + 2 * padding

    override fun draw(canvas: Canvas, left: Int, top: Int, width: Int, height: Int) {
        val layout = layoutFor(width - 2 * padding)
        canvas.save()
        canvas.translate((left + padding).toFloat(), (top + padding).toFloat())
        layout.draw(canvas)
        canvas.restore()
    }
}
