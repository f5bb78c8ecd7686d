/*
 * Round button that shows a power-of-two factor from 1 to 64 and doubles it on each click,
 * wrapping back to 1 after 64. The setter keeps exponent and factor in step, and onDraw paints a
 * filled circle with a centered label using sizes taken in onSizeChanged.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.R
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow

class MultiplyButton(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private var viewWidth = 0
    private var centerX = 0f
    private var viewHeight = 0
    private var centerY = 0f
    private val textPaint: Paint
    private val circlePaint: Paint
    private var radius = 0f

    private var exponent = 0

    private val textBounds = Rect()

    private val maxFactor = 64

    /**
     * Values from 1 to 64 are rounded down to a power of two: 48 gives log2 of about 5.58,
     * exponent 5, factor 32; anything outside the range throws IllegalArgumentException.
     */
    var multiplyFactor = 1
        set(value) {
            if (value < 1 || value > maxFactor) {
                throw IllegalArgumentException("factor is out of range!")
            }
            exponent = log2(value.toDouble()).toInt()
            field = 2.0.pow(exponent).toInt()
        }

    var factorChangedListener: FactorChangedListener?
        get() = null
        set(value) {
        }

    init {
        val r = ctx.resources
        textPaint = Paint().apply {
            isAntiAlias = true
            textSize = r.getDimension(R.dimen.multiply_button_text_size)
            textAlign = Paint.Align.CENTER
        }

        circlePaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#ccffffff")
            style = Paint.Style.FILL
        }

        setOnClickListener { cycleFactor() }

    }

    /**
     * From 64 the exponent becomes 7 and 128 exceeds the maximum, so the factor resets to 1 with
     * exponent 0.
     */
    private fun cycleFactor(){
        exponent++
        var newFactor = 2.0.pow(exponent).toInt()
        if (newFactor > maxFactor) {
            newFactor = 1
            exponent = 0
        }
        multiplyFactor = newFactor
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        c.save()
        c.translate(centerX, centerY)
        c.drawCircle(0f, 0f, radius, circlePaint)
        val txt = "${multiplyFactor}x"

        textPaint.getTextBounds(txt, 0, txt.length, textBounds)

        // Using minus the bounds' center as the baseline centers the text vertically on the
        // circle's middle.
        c.drawText(txt, 0f, -textBounds.exactCenterY(), textPaint)
        c.restore()
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w
        viewHeight = h

        centerX = viewWidth / 2f
        centerY = viewHeight / 2f

        // The smaller half-side keeps the circle inside the view.
        radius = min(centerX, centerY)
    }


    interface FactorChangedListener {

    }
}
