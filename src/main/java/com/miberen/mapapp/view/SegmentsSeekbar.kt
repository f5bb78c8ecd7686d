/*
 * Draws a row of numbered circles, one per integer from minValue to maxValue, joined by short
 * lines, and lets the user pick a value by touching or dragging along it. onSizeChanged stores the
 * size and calls updateLayout, which works out the spacing, the radius and the first circle's x,
 * and sets the touch range of an attached indicator view. onTouchEvent turns each touch x into a
 * value with valueAt. handleTouch then moves valueHigh or, in LowAndHigh mode, the end the press
 * started nearest to, and reports the change to the listener. onDraw fills the circles from
 * valueLow to valueHigh and, during a drag, shows the value in the indicator view or in a bubble
 * on this view.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.Anchor
import com.miberen.mapapp.ui.TextItem
import com.miberen.mapapp.ui.VAlign
import com.miberen.mapapp.ui.resolveThemeAttr
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import res.ColorRes
import res.DimenRes
import res.StyleableRes

/**
 * Simple segmented Seekbar for integer values.
 *
 */
class SegmentsSeekbar(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    interface SeekbarChangeListener {
        /**
         * Calls when the value is changed to a new value.
         *
         * @param value the new value.
         */
        fun onHighValueChanged(value: Int)

        /**
         * Calls when the tracking is stopped.
         * Called only if the view is not disabled.
         */
        fun onStopTracking()

        /**
         * Calls when the view is used in low/high mode and the low value changes .
         *
         * @param value the new value.
         */
        fun onLowValueChanged(value: Int)
    }

    /**
     * Changing it after the first size pass recomputes the layout at once; earlier changes, such
     * as those made from XML in init, wait for onSizeChanged.
     */
    var minValue: Int = 1
        set(min) {
            field = min
            if (layoutReady) updateLayout()
        }

    var maxValue: Int = 10
        set(max) {
            field = max
            if (layoutReady) updateLayout()
        }

    var valueHigh: Int = 5
    /**
     * Without XML attributes it stays 0, so with the default minValue of 1 every circle up to
     * valueHigh is drawn as selected.
     */
    var valueLow: Int = 0

    var mode: SeekbarMode = SeekbarMode.High

    var seekbarChangeListener: SeekbarChangeListener? = null

    private val defaultThumbRadius = resources.getDimension(DimenRes.seekbar_thumb_radius)
    private val accentColor = ctx.resolveThemeAttr(android.R.attr.colorAccent)

    private val circlePaint: Paint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(DimenRes.seekbar_line_width)
        color = accentColor
        style = Paint.Style.FILL
    }

    private val labelPaint: Paint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorRes.com_miberen_mapapp_lightsteelblue)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
    }

    private val inactiveLabelPaint = Paint(labelPaint).apply {
        color = ContextCompat.getColor(ctx, ColorRes.gray)
    }

    private val valueLabel: TextItem = TextItem(
        ctx,
        textSize = ctx.resources.getDimension(DimenRes.text_size_small),
        textColor = accentColor,
        fillColor = ContextCompat.getColor(ctx, ColorRes.bubble_circle_default),
        hAlign = HAlign.CENTER,
        vAlign = VAlign.BOTTOM
    ).apply {
        setShapeType(Anchor.BubbleShape.Circle)
    }

    private var layoutReady: Boolean = false
    private var trackCenterY: Float = 0f
    private var stepSpacing: Float = 0f
    private var thumbRadius: Float = 0f
    private var trackStartX: Float = 0f
    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f

    private var touchActive: Boolean = false
    private var lastTouchX: Float = 0f
    /**
     * Chosen on ACTION_DOWN in LowAndHigh mode; it tells handleTouch to move valueLow instead of
     * valueHigh.
     */
    private var lowDragging: Boolean = false

    /**
     * Assigning it passes the accent colour on, and that view uses the colour as its bubble fill
     * the next time its size is set.
     */
    var indicatorView: SegmentsSeekbarTouchIndicatorView? = null
        set(iv) {
            iv?.colorControl = accentColor
            field = iv
        }

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(
                attrs,
                StyleableRes.SegmentsSeekbar, 0, 0
            )
            minValue = a.getInt(StyleableRes.SegmentsSeekbar_minValue, 1)
            maxValue = a.getInt(StyleableRes.SegmentsSeekbar_maxValue, 10)
            valueHigh = a.getInt(StyleableRes.SegmentsSeekbar_valueHigh, 5)

            mode = if (a.getBoolean(StyleableRes.SegmentsSeekbar_lowAndHigh, false)) {
                SeekbarMode.LowAndHigh
            } else {
                SeekbarMode.High
            }

            valueLow =
                if (mode == SeekbarMode.LowAndHigh) a.getInt(StyleableRes.SegmentsSeekbar_valueLow, minValue) else minValue

            a.recycle()
        }
    }

    private fun drawValueLabel(canvas: Canvas, value: Int, x: Float, y: Float, paint: Paint) {
        canvas.drawText(value.toString(), x - 1, y + paint.descent() + 2, paint)
    }

    /**
     * Fits all steps into the width, with each step no wider than the view is high, and centres
     * the row. Example: width 600, height 40, values 1 to 10 give 10 steps, spacing min(40, 60) =
     * 40 and a first circle at (600 - 400) / 2 + 20 = 120.
     */
    private fun updateLayout() {
        val span = maxValue - minValue
        val steps = span + 1
        stepSpacing = min(viewHeight, viewWidth / steps)
        // Leaves at least 4 px between neighbouring circles but never exceeds the radius from the
        // dimension resource.
        thumbRadius = min(stepSpacing / 2f - 2f, defaultThumbRadius)
        trackStartX = (viewWidth - (steps * stepSpacing)) / 2f + stepSpacing / 2f

        val labelSize = stepSpacing * 0.33f
        labelPaint.textSize = labelSize
        inactiveLabelPaint.textSize = labelSize

        // The indicator's own onSizeChanged also sets minX and maxX, so whichever runs last
        // decides the range.
        indicatorView?.apply {
            minX = trackStartX
            maxX = trackStartX + span * stepSpacing
        }
        layoutReady = true
    }

    private fun handleTouch(touchX: Float) {
        val clickedValue = valueAt(touchX)

        when (mode) {
            SeekbarMode.High -> if (clickedValue != valueHigh) {
                valueHigh = clickedValue
                valueLabel.text = clickedValue.toString()
                seekbarChangeListener?.onHighValueChanged(valueHigh)
            }

            // A touch past the other end is ignored, so touch never puts valueLow above valueHigh.
            // Example: with low 3 and high 7, dragging the high end to 2 changes nothing.
            SeekbarMode.LowAndHigh -> {
                if (!lowDragging) {
                    if (clickedValue >= valueLow) {
                        valueHigh = clickedValue
                        valueLabel.text = clickedValue.toString()
                        seekbarChangeListener?.onHighValueChanged(valueHigh)
                    }
                } else {
                    if (clickedValue <= valueHigh) {
                        valueLow = clickedValue
                        valueLabel.text = valueLow.toString()
                        seekbarChangeListener?.onLowValueChanged(valueLow)
                    }
                }
            }
        }
    }

    /**
     * Rounds to the nearest step and clamps to the range. Example: first circle at 15, spacing 30,
     * minValue 1: x = 100 gives round(85 / 30) = 3, so the value is 4; x = -50 gives round(-2.17)
     * = -2, so -1, which is clamped to 1.
     */
    private fun valueAt(x: Float): Int =
        max(min(minValue + ((x - trackStartX) / stepSpacing).roundToInt(), maxValue), minValue)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var value = minValue
        var x = trackStartX
        // Walks the circles from left to right. From the second circle on, a line joins the edge
        // of the previous circle to the edge of this one, so no line crosses a circle.
        repeat(maxValue - minValue + 1) {
            if (value > minValue) {
                canvas.drawLine(x - stepSpacing + thumbRadius, trackCenterY, x - thumbRadius, trackCenterY, circlePaint)
            }
            val active = value in valueLow..valueHigh
            circlePaint.style = if (active) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
            canvas.drawCircle(x, trackCenterY, thumbRadius, circlePaint)
            val vPaint = if (active) labelPaint else inactiveLabelPaint
            drawValueLabel(canvas, value, x, trackCenterY, vPaint)
            value++
            x += stepSpacing
        }

        // With an indicator view the label goes there and is clamped to its range; otherwise the
        // bubble is drawn at the touch x at the top of this view.
        if (touchActive) {
            indicatorView?.let {
                it.showLabel(lastTouchX, valueLabel.text ?: "")
            } ?: valueLabel.draw(canvas, lastTouchX, 0f)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        trackCenterY = viewHeight / 2f

        updateLayout()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false

        lastTouchX = event.x

        when (event.action) {
            // The press picks the end closer to the touched value, and ties go to the high end.
            // Example: low 2, high 8, touch on 4 gives distances 2 and 4, so the low end is
            // dragged.
            MotionEvent.ACTION_DOWN -> {
                if (mode == SeekbarMode.LowAndHigh) {
                    val clickedValue = valueAt(lastTouchX)
                    val deltaHigh = abs(valueHigh - clickedValue)
                    val deltaLow = abs(valueLow - clickedValue)
                    if (deltaLow < deltaHigh) {
                        lowDragging = true
                    }
                }
                handleTouch(lastTouchX)
            }

            MotionEvent.ACTION_MOVE -> {
                handleTouch(lastTouchX)
                touchActive = true
            }

            MotionEvent.ACTION_UP -> {
                // The final position is applied before onStopTracking, so the listener has the
                // last value when tracking ends.
                handleTouch(lastTouchX)
                touchActive = false
                seekbarChangeListener?.onStopTracking()
                indicatorView?.hide()
                if (mode == SeekbarMode.LowAndHigh) {
                    lowDragging = false
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                touchActive = false
                lowDragging = false
                seekbarChangeListener?.onStopTracking()
                indicatorView?.hide()
            }
        }
        // Redraws after every handled event, because handleTouch changes values without requesting
        // a redraw.
        invalidate()
        return true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        circlePaint.color = if (enabled) accentColor else Color.GRAY
    }

    enum class SeekbarMode {
        High, LowAndHigh
    }
}
