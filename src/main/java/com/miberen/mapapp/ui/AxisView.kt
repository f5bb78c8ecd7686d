package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import app.util.ErrorLog
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Draw a simple chart.
 *
 */
class AxisView : BufferedView {

    private var scaleX: Float = 0.toFloat()
    private var scaleY: Float = 0.toFloat()

    private var viewWidth: Float = 0.toFloat()
    private var viewHeight: Float = 0.toFloat()
    private var plotWidth: Int = 0
    private var plotHeight: Int = 0

    /**
     * Define how the axis view should be drawn.
     *
     */
    class DrawConfig
    /**
     * Use this constructor.
     *
     * @param type   The aggregation mode.
     * @param paint  The paint.
     * @param filled Defines if the values should be displayed filled.
     */
    constructor(val type: AggregationMode, val paint: Paint, val filled: Boolean = false) {

        enum class AggregationMode {
            SIMPLE,
            AVG,
            MIN,
            MAX,
            BAR
        }
    }

    /**
     * Override this to customize the X- and Y-label for the axis.
     *
     */
    interface LabelFormatter {

        /**
         * Return true if the axis label should be drawn at the provided value.
         *
         * @param value The coordinate.
         */
        fun isLabelVisible(value: Float): Boolean

        /**
         * Returns the text string for the given axis.
         *
         * @param value The coordinate.
         * @return The text label.
         */
        fun formatLabel(value: Float): String
    }

    /**
     * Just uses the float value as the axis' axis tick label.
     *
     */
    open class DefaultLabelFormatter : LabelFormatter {

        override fun isLabelVisible(value: Float) = true

        override fun formatLabel(value: Float) = value.toString()
    }

    /**
     * For internal use.
     *
     */
    private class AxisScale {

        var tickCount = 0
        internal var yMax: Float = 0.toFloat()

        override fun toString() = "n=$tickCount, yMax=$yMax"

    }

    /**
     * The paint config for the axis view.
     *
     */
    val avRes: AxisStyle

    private var drawConfigs: List<DrawConfig>? = null
    private var values: ArrayList<PointF> = ArrayList()

    /**
     * The max x value.
     */
    private var xMax = 1f

    /**
     * The max y value
     */
    private var yMax = 1f

    private val step = 1


    /**
     * Accepts additional label that are given at the provided x coordinates.
     */
    val xAxisExtraLabels = ArrayList<Float>()

    /**
     * Accepts additional label that are given at the provided y coordinates.
     */
    val yAxisExtraLabels = ArrayList<Float>()

    private var viewLabel: String? = null

    private var drawXLabels = true
    private var drawYLabels = true

    private var autoLabel: Boolean = false

    private val markers = ArrayList<MarkerLabel>()

    private var maxTickCount = 1
    private var yMin: Float = 0.toFloat()
    private var xMin: Float = 0.toFloat()
    private var path: Path? = null

    var xLabelProvider: LabelFormatter = DefaultLabelFormatter()
    var yLabelProvider: LabelFormatter = DefaultLabelFormatter()
    private val drawRightBorder = true

    /**
     * Default constructor.
     *
     * @param context The app/activities context.
     * @param attrs   The attribute set with the view's customizations.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        avRes = AxisStyle(context, attrs)
    }

    /**
     * For internal use.
     *
     * @param startX The x value at the start of an interval to be aggregated.
     * @param endX   The x value at the end of an interval to be aggregated.
     * @param type   The mode to use for aggregation in the interval.
     * @return The aggregated Y value.
     */
    private fun aggregate(startX: Float, endX: Float, type: DrawConfig.AggregationMode): Float {
        val stop = values.size

        var startIdx = -1
        var endIdx = -1
        var pf: PointF
        loop@ for (i in 0 until stop) {
            pf = values[i]
            if (startIdx == -1 && pf.x >= startX)
                startIdx = i

            if (pf.x >= endX)
                endIdx = i

            if (startIdx != -1 && endIdx != -1)
                break@loop
        }

        if (startIdx == -1)
            startIdx = 0

        if (endIdx == -1)
            endIdx = stop - 1

        if (startIdx == endIdx)
            return values[startIdx].y

        when (type) {
            DrawConfig.AggregationMode.AVG -> return averageRange(startIdx, endIdx)
            DrawConfig.AggregationMode.BAR, DrawConfig.AggregationMode.MAX -> return maxRange(startIdx, endIdx)
            DrawConfig.AggregationMode.MIN -> return minRange(startIdx, endIdx)
            else -> return averageRange(startIdx, endIdx)
        }
    }

    /**
     * For internal use.
     *
     * @param fromIdx The start index from where the average will be calculated.
     * @param toIdx   The stop index to where the average will be calculated.
     * @return The aggregated Y value.
     */
    private fun averageRange(fromIdx: Int, toIdx: Int): Float {
        var result = 0f
        for (i in fromIdx until toIdx)
            result += values[i].y

        return result / (toIdx - fromIdx)
    }

    /**
     * For internal use.
     *
     * @param fromIdx The start index from where the max will be calculated.
     * @param toIdx   The stop index to where the max will be calculated.
     * @return The aggregated Y value.
     */
    private fun maxRange(fromIdx: Int, toIdx: Int): Float {
        var result = -java.lang.Float.MAX_VALUE
        for (i in fromIdx until toIdx) {
            val tmp = values[i].y
            if (tmp > result)
                result = tmp
        }
        return result
    }

    /**
     * For internal use.
     *
     * @param fromIdx The start index from where the min will be calculated.
     * @param toIdx   The stop index to where the min will be calculated.
     * @return The aggregated Y value.
     */
    private fun minRange(fromIdx: Int, toIdx: Int): Float {
        var result = java.lang.Float.MAX_VALUE
        for (i in fromIdx until toIdx) {
            val tmp = values[i].y
            if (tmp < result)
                result = tmp
        }
        return result
    }

    /**
     * For internal use.
     *
     * @param maxX       The current plot width.
     * @param maxY       The current plot height.
     * @param maxXa      The max x value from the values to be drawn.
     * @param maxYa      The max y value from the values to be drawn.
     * @param maxTickCnt The max tick count.
     * @return An AxisScale instance with the defined values.
     */
    private fun computeAxisScale(maxX: Int, maxY: Int, maxXa: Float, maxYa: Float, maxTickCnt: Int): AxisScale {
        val result = AxisScale()

        val pixelPerValueX = maxXa / maxX

        val availablePixelY = maxY.toFloat()

        result.tickCount = min(max(1.0, ceil((availablePixelY * pixelPerValueX / maxYa).toDouble())), maxTickCnt.toDouble()).toInt()
        if (result.tickCount > 1 && result.tickCount % 2 != 0)
            ++result.tickCount

        result.yMax = availablePixelY * (pixelPerValueX / result.tickCount)

        return result
    }

    /**
     * For internal use.
     *
     * @param w Current view width.
     * @param h Current view height.
     */
    private fun updateScale(w: Int, h: Int) {
        if (this.width == 0 || this.height == 0)
            return

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        plotWidth = (this.width - (avRes.labelWidth + avRes.labelHeight)).toInt()
        plotHeight = (this.height - (avRes.halfStep + avRes.totalLength)).toInt()

        val maxWidth = plotWidth
        val maxHeight = plotHeight

        if (autoLabel) {
            val axisScale = computeAxisScale(maxWidth, maxHeight, xMax, yMax, maxTickCount)
            val sn = "1:" + axisScale.tickCount.toString()

            setViewLabel(sn)
            if (axisScale.yMax != yMax)
                yMax = axisScale.yMax
        }

        scaleX = if (xMin == 0f) maxWidth / xMax else (maxWidth - avRes.dotRadius) / (xMax - xMin)
        scaleY = if (yMin == 0f) maxHeight / yMax else (maxHeight - avRes.dotPadding) / (yMax - yMin)

        if (java.lang.Float.isInfinite(scaleY)) {
            scaleY = 1f
        }
    }

    /**
     * For internal use.
     *
     * @param x The x coordinate.
     * @return The x screen coordinate.
     */
    private fun toScreenX(x: Float): Float {
        return if (xMin == 0f || x < xMin && abs(x - xMin) > 1.0E-5) {
            scaleX * x + avRes.labelWidth
        } else {
            val x1 = scaleX * (x - xMin) + avRes.labelWidth
            x1 + avRes.dotRadius
        }
    }

    /**
     * For internal use.
     *
     * @param y The y coordinate.
     * @return The y screen coordinate.
     */
    private fun toScreenY(y: Float): Float {
        return if (yMin == 0f || y < yMin && abs(y - yMin) > 1.0E-5) {
            viewHeight - scaleY * y - avRes.totalLength
        } else {
            // align to bottom -> viewHeight, then move up by dotPadding
            val x1 = viewHeight - scaleY * (y - yMin) - avRes.totalLength
            x1 - avRes.dotPadding
        }
    }

    /**
     * For internal use.
     *
     */
    private fun drawFilledArea(canvas: Canvas, dc: DrawConfig) {
        val values = values
        val path = this.path ?: return

        val num = values.size

        if (num < 2)
            return

        var pf = values[0]

        path.reset()
        path.moveTo(toScreenX(0f), toScreenY(0f))

        var x = toScreenX(pf.x)
        path.lineTo(x, toScreenY(pf.y))

        try {
            var i = step
            while (i < num) {
                pf = values[i]
                x = toScreenX(pf.x)

                path.lineTo(x, toScreenY(pf.y))
                i += step
            }

            path.lineTo(x, toScreenY(0f))
            path.close()

            canvas.drawPath(path, dc.paint)
        } catch (e: IndexOutOfBoundsException) {
            ErrorLog.logException(e)
        }

    }

    /**
     * For internal use.
     *
     */
    private fun drawSegments(canvas: Canvas) {
        val drawConfigs = drawConfigs!!

        val n = drawConfigs.size

        if (n <= 0)
            return

        val xStep = xMax / plotWidth
        val hStep = xStep * 0.5f

        var x: Float
        for (i in 0..n - 1) {
            val dc = drawConfigs[i]

            if (dc.filled) {
                drawFilledArea(canvas, dc)
            } else {
                x = 0f
                var startX = toScreenX(x)
                var startY = toScreenY(aggregate(x - hStep, x + hStep, dc.type))
                x += xStep
                while (x < xMax) {
                    val stopX = toScreenX(x)
                    val stopY = toScreenY(aggregate(x - hStep, x + hStep, dc.type))

                    canvas.drawLine(startX, startY, stopX, stopY, dc.paint)

                    x += xStep
                    startX = stopX
                    startY = stopY
                }
            }
        }
    }

    override fun drawContent(canvas: Canvas) {
        if (values.isEmpty()) {
            return
        }

        var pf: PointF
        val values = values
        val num = values.size

        val drawConfigs = drawConfigs
        if (drawConfigs == null) {
            if (num >= 2) {
                pf = values[0]
                var startX = toScreenX(pf.x)
                var startY = toScreenY(pf.y)
                var stopX: Float
                var stopY: Float
                try {
                    val step = step
                    var i = step
                    while (i < num) {
                        pf = values[i]
                        stopX = toScreenX(pf.x)
                        stopY = toScreenY(pf.y)

                        canvas.drawLine(startX, startY, stopX, stopY, avRes.tickPaint)

                        startX = stopX
                        startY = stopY

                        i += step
                    }
                } catch (e: IndexOutOfBoundsException) {
                    ErrorLog.logException(e)
                }

            }
        } else {
            if (num >= 2) {
                if (num < plotWidth) {
                    val n = drawConfigs.size

                    for (i in 0..n - 1) {
                        val dc = drawConfigs[i]
                        if (dc.filled) {
                            drawFilledArea(canvas, dc)
                        } else {
                            pf = values[0]
                            var startX = toScreenX(pf.x)
                            var startY = toScreenY(pf.y)

                            var stopX: Float
                            var stopY: Float

                            try {
                                val step = step
                                var j = step
                                while (j < num) {
                                    pf = values[j]
                                    stopX = toScreenX(pf.x)
                                    stopY = toScreenY(pf.y)

                                    canvas.drawLine(startX, startY, stopX, stopY, dc.paint)

                                    startX = stopX
                                    startY = stopY
                                    j += step
                                }
                            } catch (ex: IndexOutOfBoundsException) {
                                ErrorLog.logException(ex)
                            }

                        }
                    }
                } else
                    drawSegments(canvas)
            }
        }

        drawAxes(canvas)

        if (viewLabel != null) {
            val marker = viewLabel ?: return
            val x = this.width / 2f
            val y = avRes.titlePaint.textSize + avRes.halfStep * 2
            canvas.drawText(marker, x, y, avRes.titlePaint)
        }
    }

    /**
     * For internal use.
     *
     */
    private fun drawAxes(canvas: Canvas) {
        val x0 = toScreenX(0f)
        val xMinS = toScreenX(xMin)
        val xMaxS = toScreenX(xMax)
        val y0 = toScreenY(0f)
        val yMinS = toScreenY(yMin)
        val yMaxS = toScreenY(yMax)

        // Y-axis
        if (yMin == 0f)
            canvas.drawLine(x0, y0, x0, yMaxS, avRes.linePaint)
        else {
            avRes.drawLine(canvas, x0, y0, x0, yMinS)
            canvas.drawLine(x0, yMinS, x0, yMaxS, avRes.linePaint)
            avRes.drawLine(canvas, x0, yMinS, xMaxS, yMinS)
        }

        if (drawYLabels) {
            drawYTick(canvas, yMin)
            drawYTick(canvas, yMax)
        }

        // X-axis
        if (xMin == 0f)
            canvas.drawLine(toScreenX(0f), y0, xMaxS, y0, avRes.linePaint)
        else {
            avRes.drawLine(canvas, x0, y0, xMinS, y0)
            canvas.drawLine(xMinS, y0, xMaxS, y0, avRes.linePaint)
            avRes.drawLine(canvas, xMinS, y0, xMinS, yMaxS)
        }

        if (drawXLabels) {
            if (yMin >= 0)
                drawXTick(canvas, xMin)
            drawXTick(canvas, xMax)
        }

        if (drawRightBorder) {
            if (yMax > 0) {
                if (drawYLabels)
                    avRes.drawLine(canvas, x0, yMaxS, xMaxS, yMaxS)
            }
            avRes.drawLine(canvas, xMaxS, y0, xMaxS, yMaxS)
        }

        var size = xAxisExtraLabels.size
        for (i in 0..size - 1) {
            val x = xAxisExtraLabels[i]
            val xx = toScreenX(x)

            if (i == 0 || abs(0f - xx) > avRes.labelPaint.textSize) {
                drawXTick(canvas, x)
                avRes.drawLine(canvas, xx, y0, xx, yMaxS)
            }
        }

        size = yAxisExtraLabels.size
        for (i in 0..size - 1) {
            val y = yAxisExtraLabels[i]
            val yy = toScreenY(y)

            if (i == 0 || abs(0f - yy) > avRes.labelPaint.textSize) {
                drawYTick(canvas, y)
                avRes.drawLine(canvas, x0, yy, xMaxS, yy)
            }
        }
    }

    /**
     * For internal use.
     *
     * @param xVal   The x value
     */
    private fun drawXTick(canvas: Canvas, xVal: Float) {
        if (!xLabelProvider.isLabelVisible(xVal))
            return

        val sX = xLabelProvider.formatLabel(xVal)
        val y0 = toScreenY(0f)
        val x = toScreenX(xVal)
        canvas.drawLine(x, y0, x, y0 + avRes.gridSpacing, avRes.linePaint)

        val y = y0 + avRes.labelPaint.textSize + avRes.gridSpacing + avRes.minorStep

        avRes.labelPaint.textAlign = Paint.Align.CENTER
        canvas.drawText(sX, x, y, avRes.labelPaint)
    }

    /**
     * For internal use.
     *
     * @param yVal   The y value
     */
    private fun drawYTick(canvas: Canvas, yVal: Float) {
        if (!yLabelProvider.isLabelVisible(yVal))
            return

        val sY = yLabelProvider.formatLabel(yVal)
        val y = toScreenY(yVal)
        val x0 = toScreenX(0f)
        canvas.drawLine(x0 - avRes.gridSpacing, y, x0, y, avRes.linePaint)
        avRes.labelPaint.textAlign = Paint.Align.RIGHT
        val yText = y + avRes.labelPaint.textSize / 3

        canvas.drawText(sY, x0 - avRes.gridSpacing - avRes.majorStep, yText, avRes.labelPaint)
    }

    /**
     * Add a marker to the chart.
     *
     * @param ctx The app/activity Context.
     * @param x   The x coordinate.
     * @param y   The y coordinate.
     * @return The created marker.
     */
    fun addMarker(ctx: Context, x: Float, y: Float): MarkerLabel {
        val result = MarkerLabel(ctx, x, y)
        markers.add(result)

        return result
    }

    override val bgColor: Int
        get() = avRes.valueColor

    /**
     * Set the values for the Axis view.
     *
     * @param values The values/data.
     * @param drawConfigs Paints to be used and flag to define if filled.
     */
    fun setValues(values: ArrayList<PointF>, vararg drawConfigs: DrawConfig) {
        this.values = values
        this.drawConfigs = drawConfigs.toList()

        var xMin = java.lang.Float.MAX_VALUE
        var xMax = -java.lang.Float.MAX_VALUE
        var yMax = -java.lang.Float.MAX_VALUE
        var yMin = java.lang.Float.MAX_VALUE

        for (pf in values) {
            xMin = min(pf.x, xMin)
            yMin = min(pf.y, yMin)

            xMax = max(pf.x, xMax)
            yMax = max(pf.y, yMax)
        }

        this.xMin = xMin
        this.xMax = if (xMax == 0f) 1f else xMax
        this.yMin = yMin
        this.yMax = if (yMax == 0f) 1f else yMax

        for (dc in drawConfigs) {
            if (dc.filled) {
                path = Path()
                break
            }
        }

        ErrorLog.logMessage("xMin: $xMin")

        updateScale(this.width, this.height)

        sthChanged = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (am in markers) {
            if (!am.isVisible)
                continue

            val x = toScreenX(am.posX)
            val y = toScreenY(am.posY)

            var ha = HAlign.CENTER
            var va = VAlign.TOP

            if (y <= am.labelHeight)
                va = VAlign.BOTTOM
            if (x <= avRes.labelWidth + am.labelHeight)
                ha = HAlign.RIGHT
            else if (x >= avRes.labelWidth + plotWidth - am.labelHeight)
                ha = HAlign.LEFT

            val labelView = am.labelView
            labelView.setAlignment(ha, va)

            labelView.draw(canvas, x, y)

            canvas.drawCircle(x, y, avRes.baseSize, avRes.linePaint)
            canvas.drawPoint(x, y, avRes.linePaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w == 0 || h == 0)
            return
        updateScale(this.width, this.height)
    }

    /**
     * Set the line color.
     *
     * @param color The line color.
     */
    fun setLineColor(color: Int) {
        avRes.tickPaint.color = color
    }

    /**
     * Set the main chart label (e.g. the chart title).
     *
     * @param t The label.
     */
    fun setViewLabel(t: String) {
        viewLabel = t
        sthChanged = true
    }

    /**
     * Set the chart's main label text size.
     *
     * @param textSize The label text size.
     */
    fun setViewLabelTextSize(textSize: Float) {
        avRes.titlePaint.textSize = textSize
        sthChanged = true
    }
}
