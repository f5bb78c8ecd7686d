/*
 * Draws a vertical line with a circular bubble at the dragged x, or a centred hint text when
 * nothing is being dragged, plus an optional fixed label at the bottom left. SegmentsSeekbar
 * drives it: it calls showLabel on each draw during a drag and hide when the gesture ends, and it
 * sets minX, maxX and colorControl. onSizeChanged creates the bubble and sets the vertical centre
 * and a default horizontal range, so the bubble exists only after the first size pass.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.withTranslation
import com.miberen.mapapp.ui.Anchor
import com.miberen.mapapp.ui.TextItem
import com.miberen.mapapp.ui.resolveThemeAttr
import kotlin.math.max
import kotlin.math.min
import res.ColorRes
import res.DimenRes
import res.StyleableRes

class SegmentsSeekbarTouchIndicatorView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private val appContext = ctx.applicationContext
    private var bubble: TextItem? = null
    private val linePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(DimenRes.vert_line_width)
        color = Color.BLACK
        style = Paint.Style.STROKE
    }

    private val labelPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorRes.light_grey)
        textSize = resources.getDimension(DimenRes.text_size_small_smallest)
        textAlign = Paint.Align.LEFT
    }

    private val hintPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorRes.gray)
        typeface = Typeface.DEFAULT_BOLD
        textSize = resources.getDimension(DimenRes.text_size_small)
        textAlign = Paint.Align.CENTER
    }

    private var indicatorX = 0f
    private var indicatorY = 0f
    private var currentLabel: String = ""
    private var showing = false

    /**
     * Leftmost x for the line and the bubble. The seekbar's updateLayout and this view's
     * onSizeChanged both set it, and the later call wins.
     */
    internal var minX: Float = 0f
        set(min) {
            field = min
        }

    internal var maxX: Float = Float.MAX_VALUE
        set(max) {
            field = max
        }

    private var labelPaddingLeft: Float = resources.getDimension(DimenRes.padding_medium)

    var hintText: String? = null

    var viewLabel: String? = null

    /**
     * Fill colour of the bubble, read only when onSizeChanged creates the bubble.
     */
    internal var colorControl: Int = ctx.resolveThemeAttr(android.R.attr.colorAccent)

    var viewLabelPaddingLeft: Float
        get() = labelPaddingLeft
        set(s) {
            labelPaddingLeft = s
        }

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(
                attrs,
                StyleableRes.SegmentsSeekbarTouchIndicatorView, 0, 0
            )
            if (a.hasValue(StyleableRes.SegmentsSeekbarTouchIndicatorView_hintText)) {
                hintText =
                    a.getString(StyleableRes.SegmentsSeekbarTouchIndicatorView_hintText)
            }
            if (a.hasValue(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabel)) {
                viewLabel =
                    a.getString(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabel)
            }
            if (a.hasValue(StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft)) {
                labelPaddingLeft = a.getDimension(
                    StyleableRes.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft,
                    labelPaddingLeft
                )
            }
            a.recycle()
        }
    }

    /**
     * Makes onDraw show the hint instead of the line and the bubble.
     */
    fun hide() {
        showing = false
        invalidate()
    }

    fun showLabel(x: Float, label: String) {
        // Clamps into the range: with minX 30 and maxX 270, a touch at 300 draws at 270.
        indicatorX = min(max(minX, x), maxX)
        if (label != currentLabel) {
            // update bubble
            bubble?.text = label
        }
        showing = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val label = viewLabel
        if (!label.isNullOrBlank()) {
            // Drawn at the left padding with its baseline on the bottom edge.
            canvas.drawText(label, labelPaddingLeft, height.toFloat(), labelPaint)
        }

        if (showing) {
            // The line runs from the bottom of the canvas up to the vertical centre, and the
            // bubble is drawn with its origin moved to that point.
            canvas.drawLine(indicatorX, canvas.height.toFloat(), indicatorX, indicatorY, linePaint)
            canvas.withTranslation(indicatorX, indicatorY) {
                bubble?.draw(this, 0f, 0f)
            }
        } else {
            val hint = hintText
            if (!hint.isNullOrBlank()) {
                // Calculate X centered in the touch area:
                val x = minX + ((maxX - minX) / 2f)
                canvas.drawText(hint, x, indicatorY, hintPaint)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The bubble size is a third of the height, for example 30 for a 90 px view, and the same
        // margin is kept at both sides through minX and maxX. Every resize builds a new bubble,
        // which uses the colorControl set at that time.
        val size = h.toFloat() / 3f
        bubble = TextItem(
            context,
            null,
            size,
            textColor = ContextCompat.getColor(appContext, ColorRes.bubble_circle_default),
            fillColor = colorControl
        ).apply {
            textSize = resources.getDimension(DimenRes.datetime_picker_font_size)
            setShapeType(Anchor.BubbleShape.Circle)
        }
        indicatorY = h / 2f
        minX = size
        maxX = w - size
    }
}
