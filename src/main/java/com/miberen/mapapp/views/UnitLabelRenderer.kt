/*
 * Draws a formatted distance value and its unit symbol onto a canvas, and maps small integer color
 * codes to label strings and translucent colors. draw first writes the value right-aligned just
 * above and left of the given point, then the unit symbol at half of x. applyAttributes reads
 * colors and text size from two styleables. Call it before drawing for those values to apply,
 * because the paints only take them at its end.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import app.util.DistanceFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.StringFormatter

class UnitLabelRenderer(private val context: Context) {

    private val margin: Float
    private var primaryColor: Int = Color.WHITE
    private var secondaryColor: Int = Color.WHITE
    private var textSize: Float

    private val primaryPaint: Paint
    private val secondaryPaint: Paint

    init {
        margin = context.resources.getDimension(R.dimen.map_widget_margin)
        textSize = context.resources.getDimension(R.dimen.map_widget_text_size)

        primaryPaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            // Refers to the class's textSize, because inside apply a bare textSize would mean the
            // Paint's own property.
            textSize = this@UnitLabelRenderer.textSize
            typeface = Typeface.DEFAULT_BOLD
            color = secondaryColor
        }

        secondaryPaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.RIGHT
            textSize = context.resources.getDimension(R.dimen.map_widget_unit_text_size)
            typeface = Typeface.SANS_SERIF
            color = secondaryColor
        }
    }

    private fun drawLabel(canvas: Canvas, unitValue: DistanceFormatter, x: Int, y: Int) {
        val text = unitValue.format(context)
        // The paint is right-aligned, so the text ends margin pixels left of x, with its baseline
        // margin pixels above y.
        canvas.drawText(text, x - margin, y - margin, secondaryPaint)
    }

    private fun drawUnitText(
        canvas: Canvas,
        unitValue: DistanceFormatter,
        x: Int,
        y: Int,
        paint: Paint = primaryPaint
    ) {
        // Nothing is drawn when the formatter has no unit symbol.
        unitValue.unitSymbol?.let {
            // The horizontal position is half of x, so x = 200 puts the symbol at 100, centred
            // there with the default primaryPaint.
            canvas.drawText(it, x / 2f, y - margin, paint)
        }
    }

    /**
     * paint replaces primaryPaint only for the unit symbol; the value text always uses
     * secondaryPaint.
     */
    fun draw(canvas: Canvas, unitValue: DistanceFormatter, x: Int, y: Int, paint: Paint = primaryPaint) {
        drawLabel(canvas, unitValue, x, y)
        drawUnitText(canvas, unitValue, x, y, paint)
    }

    fun applyAttributes(attrs: AttributeSet) {
        val arr = context.obtainStyledAttributes(attrs, R.styleable.View)
        primaryColor = arr.getColor(R.styleable.View_android_textColor, primaryColor)
        secondaryColor = arr.getColor(R.styleable.View_android_textColorLink, secondaryColor)
        arr.recycle()

        // Read after the View styleable, so this textColorLink wins when both are set; textSize is
        // read as a plain float.
        context.obtainStyledAttributes(attrs, R.styleable.DirectionView, 0, 0).apply {
            textSize = getFloat(R.styleable.DirectionView_textSize, textSize)
            secondaryColor = getColor(R.styleable.DirectionView_android_textColorLink, secondaryColor)
            recycle()
        }

        // The paints pick up the new colors and size only here.
        secondaryPaint.color = secondaryColor
        primaryPaint.color = primaryColor
        primaryPaint.textSize = textSize
    }

    companion object {
        private val colorRed = Color.parseColor("#aaff0000")
        private val colorOrange = Color.parseColor("#aacc3300")
        private val colorBrown = Color.parseColor("#aa996600")
        private val colorGreen = Color.parseColor("#aa00cc00")

        val greenColor: Int
            get() = colorGreen

        val orangeColor: Int
            get() = colorOrange

        val brownColor: Int
            get() = colorBrown

        val redColor: Int
            get() = colorRed

        /**
         * Codes 0 to 3 each have their own string; any other code gets the default string.
         */
        fun labelFor(context: Context, colorCode: Int): String {
            return when (colorCode) {
                3 -> StringFormatter.getResourceString(context, R.string.unit_label_3)
                2 -> StringFormatter.getResourceString(context, R.string.unit_label_2)
                1 -> StringFormatter.getResourceString(context, R.string.unit_label_1)
                0 -> StringFormatter.getResourceString(context, R.string.unit_label_0)
                else -> StringFormatter.getResourceString(context, R.string.unit_label_default)
            }
        }

        /**
         * Code 0 and any unknown code map to red.
         */
        fun colorFor(colorCode: Int): Int {
            return when (colorCode) {
                3 -> greenColor
                2 -> brownColor
                1 -> orangeColor
                else -> redColor
            }
        }

        /**
         * @param colorCode The color code.
         * @param defaultColor The default color to use.
         * @return If the color code does not have a color, the default color is returned.
         */
        fun colorOrDefault(colorCode: Int, defaultColor: Int): Int {
            // Unlike colorFor, only codes 1 and 2 have a color here; 3, 0 and all other codes fall
            // back to defaultColor.
            return when (colorCode) {
                2 -> brownColor
                1 -> orangeColor
                else -> defaultColor
            }
        }
    }

}
