/*
 * A LabelLayout whose content is text laid out with a StaticLayout. Each change of text or
 * textSize runs layoutText. layoutText sizes the label to the widest line plus padding, capped at
 * maxWidth, then rebuilds the layout. It also resizes the inherited bounds with contentPadding
 * around the text and sets the arrow size from those bounds. setScale works through textSize, so
 * scaling the text also resizes the label.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.max
import kotlin.math.min
import res.Dimens

class TextLabel(
    context: Context,
    text: String?,
    textSize: Float,
    textColor: Int,
    fillColor: Int,
    private val paragraphAlignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
    hAlign: HAlign = HAlign.CENTER,
    vAlign: VAlign = VAlign.TOP,
    strokeWidth: Float = context.resources.getDimension(Dimens.labelSpacing),
    private var maxWidth: Int = 0
) : LabelLayout(
    context, 
    fillColor, 
    hAlign, 
    vAlign, 
    strokeWidth
) {

    private val textBounds = Rect()
    private val textPaint = TextPaint().apply {
        color = textColor
        this.textSize = textSize
        isAntiAlias = true
    }
    private val lineSpacing: Float = context.resources.getDimension(Dimens.labelSpacing)
    var padding: Float = context.resources.getDimension(Dimens.labelPadding)

    override var text: String? = text
        set(v) {
            // The layout is rebuilt before the field is stored. Setting null keeps the old layout,
            // but isDrawEnabled then reports false.
            v?.let {
                layoutText(v)
            }
            field = v
        }

    private var layout: StaticLayout? = null

    init {
        // without an explicit maximum the label may use 71% of the smaller screen side
        if (this.maxWidth == 0) {
            val displayMetrics = Resources.getSystem().displayMetrics
            // Example: on a 1080x2400 screen with strokeWidth 8, the maximum is 766 - 16 = 750
            // pixels.
            this.maxWidth = (min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.71).toInt() - strokeWidth.toInt() * 2
        }
        text?.let {
            layoutText(it)
        }
    }

    override fun layoutText(t: String) {
        // Lines wider than this wrap inside the StaticLayout. For example, a widest line of 400
        // plus padding 20 against a maximum of 750 gives a width of 420.
        val width = min(
            maxWidth, measureMaxLineWidth(t) + padding.toInt()
        )
        layout = StaticLayout.Builder.obtain(t, 0, t.length, textPaint, width).run {
            setAlignment(paragraphAlignment)
            setLineSpacing(lineSpacing, 1f)
            setIncludePad(false)
            build()
        }.also { l ->
            val rect = bounds
            rect.set(0f, 0f, l.width.toFloat(), l.height.toFloat())
            // A negative inset grows the rect by contentPadding on every side.
            rect.inset(-contentPadding, -contentPadding)

            // The arrow size comes from the padded bounds: its height is half their width and its
            // base is half their height.
            arrowHeight = rect.width() / 2f
            arrowBase = rect.height() / 2f
        }
    }

    private fun measureMaxLineWidth(s1: String): Int {
        var maxWidth = 0
        // Empty lines are skipped. getTextBounds measures each line's drawn glyph bounds, not its
        // advance width.
        s1.split("\n").filter { l ->
            l.isNotEmpty()
        }.forEach { line ->
            textPaint.getTextBounds(line, 0, line.length, textBounds)
            maxWidth = max(maxWidth, textBounds.width())
        }

        return maxWidth
    }

    /**
     * Fixed at construction, so repeated setScale calls scale from the original size instead of
     * compounding.
     */
    private val baseTextSize: Float = textSize

    /** Scales the text, and with it the balloon, relative to the initial text size. */
    fun setScale(scale: Float) {
        textSize = baseTextSize * scale
    }

    override var textSize: Float
        get() = textPaint.textSize
        set(size) {
            // The paint is updated first so the relayout measures with the new size.
            textPaint.textSize = size
            text?.let {
                layoutText(it)
            }
        }

    override fun drawContent(canvas: Canvas) {
        // Nothing is drawn until some text has been laid out.
        if (layout == null) return

        layout?.draw(canvas)
    }

    override val isDrawEnabled: Boolean
        get() = layout != null && !text.isNullOrBlank()
}
