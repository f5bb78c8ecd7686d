/*
 * Builds the paints and sizes used to draw a chart axis from app resources, then lets optional XML
 * attributes override the colors and the wide-layout flag. The init block reads the attributes
 * first and computes the derived sizes afterwards. As a result, labelWidth, labelHeight and
 * labelPaint.textSize end up based on the resource label text size, whatever the isWideLayout
 * setter did earlier. Callers draw with the exposed paints directly. drawLine is the only drawing
 * helper, and it renders through the dashed grid paint.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.util.AttributeSet

import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt

import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.StyleableRes

import kotlin.math.ceil

import res.AppColorRes
import res.AppDimenRes

/**
 * Defines the style of a chart axis.
 */
class AxisStyle(context: Context, attrs: AttributeSet?) {

    companion object {
    }

    var valueColor = Color.WHITE
        private set

    /**
     * Kept separately because it reaches gridPaint only when the gridColor attribute is present.
     */
    private var gridColor = "#ff3333cc".toColorInt()

    private val defaultLineColor = ContextCompat.getColor(context, AppColorRes.axis_line)
    private val defaultLabelColor = ContextCompat.getColor(context, AppColorRes.axis_label)

    val tickPaint = Paint().apply {
        color = "#ff33cc33".toColorInt()
        textSize = 24f
        isAntiAlias = true
        strokeWidth = context.resources.getDimension(AppDimenRes.stroke_width)
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeMiter = context.resources.getDimension(AppDimenRes.stroke_miter)
    }

    val linePaint = Paint().apply {
        color = defaultLineColor
        strokeWidth = context.resources.getDimension(AppDimenRes.stroke_width)
        style = Paint.Style.STROKE
    }

    /**
     * Copies linePaint's settings as they are at this point, so later changes to linePaint do not
     * reach the grid paint; the dash effect is added in init.
     */
    val gridPaint = Paint(linePaint)

    val labelPaint = Paint().apply {
        isAntiAlias = true
        color = defaultLabelColor
        textAlign = Paint.Align.RIGHT
    }

    val titlePaint = TextPaint().apply {
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        textSize = context.resources.getDimension(AppDimenRes.title_text_size)
    }

    private val linePath = Path()
    val gridSpacing: Float

    /**
     * The base size of the axis.
     */
    val baseSize: Float

    /**
     * Set if this style is supposed to display a wide caption.
     */
    var isWideLayout = true
        set(value) {
            if (value != field) {
                field = value
                // Wide layout reserves about five characters across and two lines down at the
                // current label text size; otherwise both sides use baseSize.
                labelWidth = if (isWideLayout) labelPaint.textSize * 5 else baseSize
                labelHeight = if (isWideLayout) labelPaint.textSize * 2 else baseSize
            }
        }

    val minorStep: Float
    val majorStep: Float
    var labelWidth: Float = 0f
        private set

    var labelHeight: Float = 0f
        private set

    val halfStep: Float
    val totalLength: Float

    val dotRadius: Float
    val dotPadding: Float

    init {
        attrs?.let {
            val a = context.obtainStyledAttributes(it, StyleableRes.AxisView, 0, 0)

            if (a.hasValue(StyleableRes.AxisView_valueColor)) {
                valueColor = a.getColor(StyleableRes.AxisView_valueColor, valueColor)
            }
            if (a.hasValue(StyleableRes.AxisView_gridColor)) {
                gridColor = a.getColor(StyleableRes.AxisView_gridColor, gridColor)
            }

            if (a.hasValue(StyleableRes.AxisView_wideLayout)) {
                isWideLayout = a.getBoolean(StyleableRes.AxisView_wideLayout, isWideLayout)
            }

            // The axis color goes to both the line and grid paints; the gridColor check below runs
            // afterwards, so when both attributes are set the grid gets gridColor.
            if (a.hasValue(StyleableRes.AxisView_axisColor)) {
                val axisColor = a.getColor(StyleableRes.AxisView_axisColor, defaultLineColor)
                linePaint.color = axisColor
                gridPaint.color = axisColor
            }

            if (a.hasValue(StyleableRes.AxisView_labelColor)) {
                labelPaint.color = a.getColor(StyleableRes.AxisView_labelColor, defaultLabelColor)
            }

            if (a.hasValue(StyleableRes.AxisView_gridColor)) gridPaint.color = gridColor

            a.recycle()
        }

        val res = context.resources

        val gridDiv = res.getDimension(AppDimenRes.small_gap)
        // Dashes and gaps have equal length, both taken from the small_gap dimension.
        gridPaint.pathEffect = DashPathEffect(floatArrayOf(gridDiv, gridDiv), 0f)

        gridSpacing = gridDiv
        baseSize = res.getDimension(DimenRes.axis_base_size)

        val minTickLen = baseSize
        // Both steps equal the grid spacing.
        majorStep = gridSpacing
        minorStep = majorStep
        var txtSize: Float = res.getDimension(DimenRes.axis_label_text_size)
        labelWidth = if (isWideLayout) txtSize * 5 else minTickLen
        labelHeight = if (isWideLayout) txtSize * 2 else minTickLen
        // The sum is rounded up to whole pixels before the pixel padding is added, e.g. spacing 8
        // + text 12.5 + step 8 = 28.5, which becomes 29, plus padding 4 gives 33.
        totalLength = ceil((gridSpacing + txtSize + minorStep).toDouble()).toInt() +
                res.getDimensionPixelSize(DimenRes.axis_padding).toFloat()
        // The text size is rounded up before halving, e.g. step 8 and text 12.5 give 8 + 13/2 =
        // 14.5.
        halfStep = (minorStep + ceil(txtSize.toDouble()) / 2).toFloat()
        dotRadius = res.getDimension(AppDimenRes.dot_size)
        dotPadding = res.getDimension(AppDimenRes.dot_size)
        // Set last, so the isWideLayout setter uses this size only for changes made after
        // construction.
        labelPaint.textSize = txtSize
    }

    fun drawLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        // The single path is reset and reused on each call, so drawing a line allocates nothing.
        linePath.reset()
        linePath.moveTo(x1, y1)
        linePath.lineTo(x2, y2)
        canvas.drawPath(linePath, gridPaint)
    }
}
