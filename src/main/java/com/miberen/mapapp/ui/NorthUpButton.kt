/*
 * Draws a round compass button whose two-coloured needle turns with the heading passed to
 * setHeading, or stays pointing up with an "N" badge in north-up mode. onSizeChanged derives the
 * centre, radius, arrow size, both needle paths and the text size from the view size, and onDraw
 * reuses them, so drawing depends on a size pass having run. setNorthUpMode switches mode and
 * schedules a redraw, while setHeading only stores the angle, which appears on the next redraw.
 * The size property resizes the view through its existing layout parameters.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.ResourceIdBlockE
import kotlin.math.min
import lib.ColorRes

/**
 * The constructor requires an AttributeSet, so this view is built by layout inflation rather than
 * from code.
 */
class NorthUpButton(ctx: Context, attrs: AttributeSet): View(ctx, attrs) {

    private var centerX = 0f
    private var centerY = 0f
    private var arrowSize = 0f
    private var radius = 0f

    /**
     * Canvas rotation in degrees, stored as the negated heading so the needle turns against the
     * device heading; kept at 0 in north-up mode.
     */
    private var heading = 0f

    private var northUp = false

    private val fillColor = ContextCompat.getColor(ctx, ColorRes.compassFill)
    private val strokeColor = ContextCompat.getColor(ctx, ColorRes.compassStroke)
    private val northColorLight = Color.parseColor("#ffcc3333")
    private val northColorDark = Color.parseColor("#ff990000")
    private val southColorLight = Color.parseColor("#ffcccccc")
    private val southColorDark = Color.parseColor("#fff0f0f0")

    var size = ButtonSize.Normal
        set(newSize) {
            // Setting the current size again does nothing; otherwise the view needs layoutParams
            // and a ViewGroup parent, since both are written or cast without a null check.
            if (newSize == field) return
            val sizePx = if (newSize == ButtonSize.Large) {
                resources.getDimensionPixelSize(DimenRes.northUpButtonLarge)
            } else {
                resources.getDimensionPixelSize(DimenRes.northUpButtonNormal)
            }
            layoutParams.width = sizePx
            layoutParams.height = sizePx
            field = newSize
            (parent as ViewGroup).requestLayout()
        }

    private val arrowPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }
    private val circlePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = resources.getDimension(DimenRes.compassStrokeWidth)
    }
    private val textPaint = Paint().apply {
        isAntiAlias = true
        typeface = Typeface.DEFAULT
        textAlign = Paint.Align.CENTER
    }
    private val northPath = Path()
    private val southPath = Path()

    init {
        contentDescription = ctx.getString(ResourceIdBlockE.northUpButtonDescription)
    }

    private fun drawCompass(canvas: Canvas) {
        // fill
        circlePaint.style = Paint.Style.FILL
        circlePaint.color = fillColor
        canvas.drawCircle(centerX, centerY, radius, circlePaint)
        // stroke
        circlePaint.style = Paint.Style.STROKE
        circlePaint.color = strokeColor
        canvas.drawCircle(centerX, centerY, radius, circlePaint)

        // save and restoreToCount confine both rotations to the needle, so the outer circle and
        // the centre dot stay unrotated.
        val cnt = canvas.save()
        try {
            // rotate canvas for drawing arrows
            canvas.rotate(if (northUp) 0f else heading, centerX, centerY)
            // north arrow
            arrowPaint.color = northColorLight
            // Each half of the needle is two triangles sharing the centre line: the left one
            // light, the right one dark, which gives a shaded look.
            canvas.drawPath(northPath, arrowPaint)
            arrowPaint.color = northColorDark
            canvas.drawPath(southPath, arrowPaint)
            // south arrow
            canvas.rotate(180f, centerX, centerY)
            // After the 180 degree turn the same two paths form the opposite half of the needle,
            // drawn in grey shades.
            arrowPaint.color = southColorLight
            canvas.drawPath(northPath, arrowPaint)
            arrowPaint.color = southColorDark
            canvas.drawPath(southPath, arrowPaint)
        } finally {
            canvas.restoreToCount(cnt)
        }

        // center dot
        circlePaint.style = Paint.Style.FILL
        circlePaint.color = Color.WHITE
        // The centre dot is a quarter of the arrow width, e.g. a 96 px view gives arrowSize 12 and
        // a dot radius of 3.
        canvas.drawCircle(centerX, centerY, arrowSize / 4f, circlePaint)
    }

    override fun onDraw(canvas: Canvas) {
        var textRadius = 0f
        drawCompass(canvas)
        if (northUp) {
            // The badge circle scales with the text, e.g. radius 48 gives textSize 31.68 and a
            // badge radius of about 20.9.
            textRadius = textPaint.textSize * 0.66f
            circlePaint.style = Paint.Style.FILL
            circlePaint.color = southColorDark
            canvas.drawCircle(centerX, centerY, textRadius, circlePaint)
            circlePaint.style = Paint.Style.STROKE
            circlePaint.color = strokeColor
            canvas.drawCircle(centerX, centerY, textRadius, circlePaint)

            // drawText takes a baseline, so shifting it down by a third of the text size roughly
            // centres the letter on the centre point.
            val textY = centerY + (textPaint.textSize * 0.33f)
            canvas.drawText("N", centerX, textY, textPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Example: w 96, h 80 gives centre (48, 40), radius 40 and arrowSize 10, so each needle
        // tip lies 35 px from the centre and still inside the circle.
        centerX = w / 2f
        centerY = h / 2f
        radius = min(centerX, centerY)

        arrowSize = min(w, h) / 8f

        northPath.reset()
        northPath.moveTo(centerX, centerY)
        northPath.lineTo(centerX - arrowSize, centerY)
        northPath.lineTo(centerX, centerY - (arrowSize * 3.5f))
        northPath.lineTo(centerX, centerY)
        northPath.close()

        southPath.reset()
        southPath.moveTo(centerX, centerY)
        southPath.lineTo(centerX + arrowSize, centerY)
        southPath.lineTo(centerX, centerY - (arrowSize * 3.5f))
        southPath.lineTo(centerX, centerY)
        southPath.close()

        textPaint.textSize = radius * 0.66f
    }

    fun setHeading(h: Float) {
        // Headings that arrive in north-up mode are dropped rather than stored, so after leaving
        // that mode the needle shows 0 until the next setHeading.
        if (!northUp) {
            // Kotlin % keeps the sign of the dividend: 450 gives 90 and heading -90, while -30
            // gives -30 and heading 30.
            heading = -(h % 360f)
        }
    }

    fun setNorthUpMode(checked: Boolean) {
        if (checked != northUp) {
            northUp = checked
            if (checked) heading = 0f
            // postInvalidate schedules the redraw and may be called from a non-UI thread.
            postInvalidate()
        }
    }
}
