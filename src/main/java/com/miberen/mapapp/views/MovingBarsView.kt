package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A small bar chart of the last values added with [addValue]: the newest bar at the right, older
 * bars move left; bar heights are scaled to the largest value shown ([getCurrentMax]).
 */
class MovingBarsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val values = IntArray(MAX_BARS)
    private var count = 0
    private var next = 0

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#ff33b5e5")
    }

    /** Appends a value; the oldest is dropped when the view is full. */
    fun addValue(value: Int) {
        values[next] = value
        next = (next + 1) % MAX_BARS
        if (count < MAX_BARS) count++
    }

    /** The largest value currently shown (0 when empty). */
    fun getCurrentMax(): Int {
        var max = 0
        for (i in 0 until count) max = maxOf(max, values[i])
        return max
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val max = getCurrentMax()
        if (count == 0 || max <= 0 || w <= 0f || h <= 0f) return
        val barWidth = w / MAX_BARS
        val bottom = paddingTop + h
        // i = 0 is the newest value, drawn at the right edge
        for (i in 0 until count) {
            val v = values[(next - 1 - i + MAX_BARS) % MAX_BARS]
            val right = paddingLeft + w - i * barWidth
            val top = bottom - h * v / max
            canvas.drawRect(right - barWidth * 0.8f, top, right, bottom, barPaint)
        }
    }

    private companion object {
        const val MAX_BARS = 30
    }
}
