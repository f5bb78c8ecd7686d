package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A LinearLayout that draws a label (group heading) above its children; the label's height is
 * added to the top padding. Colour and size of the text are set through [paintText].
 */
class LabeledLinearLayout @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    LinearLayout(ctx, attrs) {

    val paintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 14f * ctx.resources.displayMetrics.scaledDensity
        isFakeBoldText = true
    }

    private var label: String? = null

    init {
        setWillNotDraw(false)
    }

    fun setLabel(text: String?) {
        val baseTop = paddingTop - labelHeight()
        label = text
        setPadding(paddingLeft, baseTop, paddingRight, paddingBottom)
        requestLayout()
        invalidate()
    }

    private fun labelHeight(): Int {
        if (label.isNullOrEmpty()) return 0
        val fm = paintText.fontMetrics
        return Math.ceil((fm.descent - fm.ascent + fm.leading).toDouble()).toInt()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top + labelHeight(), right, bottom)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = label ?: return
        val y = paddingTop - labelHeight() - paintText.fontMetrics.ascent
        canvas.drawText(text, paddingLeft.toFloat(), y, paintText)
    }
}
