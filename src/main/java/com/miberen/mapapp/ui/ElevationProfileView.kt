/*
 * Draws a route's elevation profile as a filled area or as separate points, with axes, distance
 * and elevation labels, segment dividers and cursor markers. Data arrives either as a ready Route
 * through setElevationDataSet or as GeoPoints that loadData turns into a Route. Both paths feed
 * the distance and elevation bounds into the inner ViewportScale. ViewportScale computes its
 * scales only once it has both a size from onSizeChanged and that range, and it notifies the
 * stored listener at most once per data set. Drawing maps world values through toScreenX and
 * toScreenY, and the filled path is rebuilt only when the viewport flags a redraw.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.collections.CollectionUtils
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.views.CompassListener
import geo.GeoPoint
import geo.Route
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import res.Dimens
import app.util.DistanceFormatter
import app.util.UnitFormatter

/**
 * Provides views which displays an elevation profile.
 *
 */
class ElevationProfileView(context: Context, attrs: AttributeSet?) : BufferedView(context, attrs), CompassListener {

    private var elevationPoints: java.util.ArrayList<Route.RoutePoint>? = null
    private val figurePaint: Paint
    private val linePaint: Paint
    private val areaPaint: Paint
    /**
     * profilePath is a closed polygon running from the bottom baseline along the profile and back
     * down, filled with figurePaint; topHighlightPath follows the same points as an open line
     * stroked on top of it.
     */
    private val profilePath = Path()
    private val topHighlightPath = Path()
    /**
     * Holds DRAW_METHOD_PATH or DRAW_METHOD_POINTS, and any other value draws only the axes. The
     * setter flags a redraw so that drawContent rebuilds the path with the new mode.
     */
    private var drawMethod = 0
        set(value) {
            field = value
            vc.setRedrawNeeded(true)
            sthChanged = true
        }

    internal val avRes: AxisStyle = AxisStyle(context, attrs)

    var elevationDataSet: Route? = null
        private set

    val vc: ViewportScale = ViewportScale()

    override val bgColor: Int
        get() = avRes.valueColor


    /**
     * Keeps the mapping between world units (distance on x, elevation on y) and the pixel data
     * area. Scales are computed only after both setSize and setElevationRange have been called, in
     * either order.
     */
    inner class ViewportScale {

        // elevation range
        var minElevation = 0.0
            private set
        var maxElevation = 0.0
            private set

        // x-range in distance
        private var xMin = 0.0
        private var xMax = 0.0

        // y-range in elevation
        var yMin = 0.0
            private set

        // upper bound of the visible elevation range
        private var xInterval = 0.0
        private var totalDistance = 0.0

        // pixel dimensions of data area
        private var widthPx = 0
        private var heightPx = 0

        /**
         * Pixels per distance unit, passed through Float so that it carries only float precision;
         * yScale is the matching pixels per elevation unit.
         */
        private var pixelsPerUnitX = 0.0
        var yScale = 0.0
            private set

        // x:y ratio
        private var xyScale = 1.0
        private var tickStep = 0
        private var hasSize = false
        private var hasData = false

        val xyScale2: Double
            get() = xyScale

        private var autoAdjust = false

        val isClamped: Boolean
            get() = autoAdjust

        private var adjusted = false

        val xEnd: Double
            get() = xMax

        val xScaleFactor: Double
            get() = pixelsPerUnitX

        val xStart: Double
            get() = xMin
        val stepSize: Double
            get() = xInterval
        val pixelWidth: Int
            get() = widthPx

        private var needsRedraw = true
        val isRedrawNeeded: Boolean
            get() = needsRedraw

        /**
         * Runs on every size or range change, but only when size and data are both known and
         * neither the distance nor the elevation span is zero; otherwise computeScale would divide
         * by zero. The listener fires at most once until callbackDone is reset: onLoaded when a
         * data set is present, onFailed when none is.
         */
        private fun applyIfReady() {
            if (hasSize && hasData && totalDistance != 0.0 && maxElevation - minElevation != 0.0) {
                computeScale(0.0, totalDistance, autoAdjustXYScale)
                adjusted = true
                val ds = elevationDataSet
                if (ds != null) {
                    if (!callbackDone) {
                        callback?.onLoaded(ds)
                        callbackDone = true
                    }
                } else if (!callbackDone) {
                    callback?.onFailed()
                    callbackDone = true
                }
            }
        }

        fun setElevationRange(total: Double, min: Double, max: Double) {
            totalDistance = total
            minElevation = min
            maxElevation = max
            hasData = true
            applyIfReady()
        }

        fun setSize(w: Int, h: Int) {
            widthPx = w
            heightPx = h
            hasSize = true
            applyIfReady()
        }

        fun setRedrawNeeded(b: Boolean) {
            needsRedraw = b
        }

        /**
         * Example: widthPx 400, range 0..2000 gives 0.2 px per metre and 5 m per pixel; heightPx
         * 200 and maxElevation 500 give 2.5 m per pixel on y, ratio 2, xyScale 2, dataHeight 1000,
         * xInterval 500 and, with yMin 0, yScale 0.4.
         */
        fun computeScale(minX: Double, maxX: Double, xyScaleX: Boolean) {
            xMin = minX
            xMax = maxX

            val xRange = maxX - minX

            pixelsPerUnitX = (widthPx / xRange).toFloat().toDouble()

            val unitsPerPixel = xRange / widthPx

            yMin = minElevation
            // A non-negative minimum elevation is lowered to 0 so the area is drawn from a zero
            // baseline, for example 100 becomes 0; a negative minimum such as -20 is kept as it
            // is.
            if (!autoAdjust || !(yMin > 0.0)) {
                if (yMin < 0.0) {
                    autoAdjust = false
                } else {
                    autoAdjust = false
                    yMin = min(0.0, yMin)
                }
            }
            val yPixels = if (autoAdjust) (heightPx - avRes.dotPadding).toDouble() else heightPx.toDouble()
            // Ratio of metres per pixel on x to metres per pixel on y when the full maxElevation
            // fills the data height; its floor becomes tickStep and, when auto scaling, the x:y
            // exaggeration capped by xyScaleMax.
            val ratio = unitsPerPixel / (maxElevation / yPixels)
            tickStep = floor(ratio).toInt()
            if (xyScaleX) {
                xyScale = min(xyScaleMax, max(1.0, tickStep.toDouble()))
            }

            val dataHeight = unitsPerPixel * yPixels
            val currentScale = xyScale
            // Visible elevation span at the current exaggeration. When xyScaleX is false, xyScale
            // keeps its previous value.
            xInterval = (dataHeight / currentScale).toFloat().toDouble()

            // When the whole-number scale 1 would cut off the peak, the scale is refined to one
            // decimal. Example: 2 m/px on x against 2.5 m/px on y gives ratio 0.8 and dataHeight
            // 400 < 500, so xyScale becomes 0.8 and xInterval becomes 500.
            if (xyScaleX && xInterval < maxElevation && currentScale == 1.0) {
                xyScale = floor(ratio * 10.0) / 10.0
                xInterval = (dataHeight / xyScale).toFloat().toDouble()
            }
            // Pixels per elevation unit across the span from yMin up to xInterval.
            yScale = yPixels / (xInterval - yMin)

            needsRedraw = true
            sthChanged = true
        }

    }

    /**
     * Takes a finished Route directly. Because setElevationRange may already fire the callback,
     * the listener and callbackDone must be set before that call.
     */
    fun setElevationDataSet(elevationDataSet: Route, cb: Route.RouteListener?) {
        this.elevationDataSet = elevationDataSet
        this.elevationPoints = elevationDataSet.segments
        this.callback = cb
        this.callbackDone = false

        // Feed range to viewport
        vc.setElevationRange(elevationDataSet.distance, elevationDataSet.minElevation, elevationDataSet.maxElevation)
        // Set only after the range has been fed in; until then onDraw draws nothing for a valid
        // data set.
        this.dataReady = true
    }

    fun setData(data: List<GeoPoint>, cb: Route.RouteListener?) {
        sampleData = data
        callback = cb
        callbackDone = false
        loadData(cb)
    }

    private fun loadData(cb: Route.RouteListener?) {
        // The data set returned by calculate is stored first and then replaced when onLoaded
        // delivers the result. onFailed only notifies the listener, so a failed calculation leaves
        // the view without scale data.
        elevationDataSet = Route().loadAsync(sampleData!!, object : Route.RouteListener {
            override fun onFailed() {
                if (cb != null && !callbackDone) {
                    cb.onFailed()
                    callbackDone = true
                }
            }

            override fun onLoaded(elevationDataSet: Route) {
                this@ElevationProfileView.elevationDataSet = elevationDataSet
                elevationPoints = elevationDataSet.segments
                vc.setElevationRange(elevationDataSet.distance, elevationDataSet.minElevation, elevationDataSet.maxElevation)
                dataReady = true
                sthChanged = true
                invalidate()
                // setElevationRange above may already have notified the same listener through
                // applyIfReady, and callbackDone stops a second onLoaded.
                if (cb != null && !callbackDone) {
                    cb.onLoaded(elevationDataSet)
                    callbackDone = true
                }
            }
        })
    }

    private val formatter = DistanceFormatter()

    private val xyFormat = DecimalFormat("###.##")

    /**
     * The x-y scale as a double value.
     */
    val xyScale: Double
        get() = vc.xyScale2

    /**
     * The x-y scale as a string value in format like 'x:y = 1:x'.
     */
    val xyScaleString: String
        get() = "x:y = 1:${xyFormat.format(xyScale)}"

    private val cursors = ArrayList<MarkerLabel>()

    /**
     * Each added cursor stays in the list and is drawn in onDraw while it is visible.
     */
    override fun addCursor(ctx: Context, x: Float, y: Float): MarkerLabel {
        return MarkerLabel(ctx, x, y).apply {
            cursors.add(this)
        }
    }

    private var cursorPoint: MarkerLabel? = null
    private var lastDistance: Double = Double.MIN_VALUE

    /**
     * Show Cursor for the elevation at the given 'dist'.
     */
    fun showCursorAt(ctx: Context, dist: Double) {
        // The single cursor for showCursorAt is created lazily, under a lock on the cursor list,
        // and added to that list once.
        if (cursorPoint == null) {
            synchronized(cursors) {
                cursorPoint = MarkerLabel(ctx, 0f, 0f)
                cursors.add(cursorPoint as MarkerLabel)
            }
        }

        elevationDataSet?.also { ds ->
            if (ds.isValid) {
                // A repeated distance returns early, so the elevation lookup and label formatting
                // are skipped. lastDistance starts at Double.MIN_VALUE, so the first call with a
                // real distance always updates.
                if (dist == lastDistance) return

                val elv = ds.getElevationAt(dist)
                cursorPoint!!.showLabel(dist.toFloat(), elv.toFloat(), UnitFormatter.formatElevation(elv, formatter).format(context))
                lastDistance = dist
            }
        }
    }

    override fun copyDataFrom(other: View) {
        val ds = (other as ElevationProfileView).elevationDataSet!!
        setElevationDataSet(ds, null)
    }

    /**
     * Needs at least two points. It keeps one point beyond each end of the visible x range so the
     * line enters and leaves the data area; drawContent clips the overshoot.
     */
    private fun buildPath() {
        profilePath.reset()
        topHighlightPath.reset()

        val pts = elevationPoints
        val n = pts?.size ?: 0
        if (n <= 1) return

        // Pre-compute bottom line once
        val bottomScreenY = toScreenY(vc.yMin)

        // Find first/last visible points
        val steps = pts!!
        // Example: distances 0, 100, 200, 300 with xStart 150 and xEnd 250 give lo 1 and hi 3.
        var lo = 0
        for (i in 1 until n) {
            if (steps[i].distance > vc.xStart) {
                lo = i - 1
                break
            }
        }
        var hi = n - 1
        for (i in lo until n) {
            if (steps[i].distance > vc.xEnd) {
                hi = i
                break
            }
        }

        // Start at bottom-left
        profilePath.moveTo(avRes.labelWidth, bottomScreenY)

        var lastX = 0f
        // Distances and altitudes are rounded through Float before mapping, the same precision the
        // path coordinates use.
        for (i in lo..hi) {
            val pt = steps[i]
            val sx = toScreenX(pt.distance.toFloat().toDouble())
            val sy = toScreenY(pt.elevation.toFloat().toDouble())
            profilePath.lineTo(sx, sy)
            if (i == lo) topHighlightPath.moveTo(sx, sy)
            else topHighlightPath.lineTo(sx, sy)
            lastX = sx
        }

        // Close back down to bottom-right
        profilePath.lineTo(lastX, bottomScreenY)
        // The last edge runs from the final point straight down to the baseline, and close() joins
        // it back to the start at labelWidth.
        profilePath.close()
    }

    /**
     * A zero width or height is ignored, so the viewport keeps its last size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w == 0 || h == 0) return
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        // The data area excludes the label column on the left and a label-height margin on the
        // right; vertically it excludes the bottom axis length and a half step at the top.
        vc.setSize((viewWidth - avRes.labelWidth - avRes.labelHeight).toInt(),
            (viewHeight - avRes.totalLength - avRes.halfStep).toInt())
        // Point-based data is recalculated on each size change, and the stored listener is passed
        // again but fires only if callbackDone is still false.
        if (sampleData != null) loadData(callback)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        event.actionMasked
        return super.onTouchEvent(event)
    }

    /**
     * Draws the axes and the elevation labels.
     *
     * @param canvas
     */
    private fun drawAxes(canvas: Canvas) {
        // The x coordinate of the right edge comes from the viewport end distance, so both
        // vertical axis lines and the top line span exactly the data width.
        val yX = avRes.labelWidth
        val yY = toScreenX(vc.xEnd)
        val yYZero = toScreenY(0.0)
        val yYMinElevation = toScreenY(vc.yMin)
        val yYMaxElevation = toScreenY(vc.maxElevation)

        if (vc.isClamped) {
            // left: full height
            avRes.drawLine(canvas, yX, yYZero, yX, yYMinElevation)
            // right: full height
            avRes.drawLine(canvas, yY, yYZero, yY, yYMinElevation)
            // y-axis: from yMin up to yMax
            canvas.drawLine(yX, yYMinElevation, yX, yYMaxElevation, avRes.linePaint)
            // right side: from yMin up to yMax
            canvas.drawLine(yY, yYMinElevation, yY, yYMaxElevation, avRes.linePaint)
            // bottom: at yMin
            avRes.drawLine(canvas, yX, yYMinElevation, yY, yYMinElevation)
        } else {
            canvas.drawLine(yX, yYMinElevation, yX, yYMaxElevation, avRes.linePaint)
            canvas.drawLine(yY, yYMinElevation, yY, yYMaxElevation, avRes.linePaint)
        }

        // Resetting lastLabelY means the maximum label is always drawn; the minimum label is
        // skipped when it falls within one text height of it.
        lastLabelY = Float.NEGATIVE_INFINITY
        drawYLabel(canvas, vc.maxElevation)
        drawYLabel(canvas, vc.minElevation)

        // top highlight line at max elevation
        avRes.drawLine(canvas, yX, yYMaxElevation, yY, yYMaxElevation)

        // horizontal base line
        if (vc.isClamped) {
            canvas.drawLine(yX, yYZero, yY, yYZero, avRes.linePaint)
        } else {
            canvas.drawLine(yX, yYMinElevation, yY, yYMinElevation, avRes.linePaint)
        }
    }

    /**
     * The label text shows xStartOffset + d, but the tick is placed at d. The label is pushed back
     * inside the view when it would cross the left or right edge, and it is dropped when it
     * overlaps the previously drawn x label.
     */
    private fun drawXLabel(canvas: Canvas, d: Double) {
        val d2 = xStartOffset + d
        val label = UnitFormatter.formatDistanceWith(d2, true, formatter).format(context)
        var posX = toScreenX(d)
        val axisY = toScreenY(if (vc.isClamped) 0.0 else vc.yMin)
        canvas.drawLine(posX, axisY, posX, axisY + avRes.gridSpacing, avRes.linePaint)
        val labelBaseY = avRes.labelPaint.textSize + axisY + avRes.gridSpacing + avRes.minorStep
        avRes.labelPaint.textAlign = Paint.Align.CENTER
        avRes.labelPaint.getTextBounds(label, 0, label.length, labelRect)
        labelRect.offsetTo(
            posX.toInt() - labelRect.centerX(),
            (axisY - labelRect.exactCenterY() + avRes.gridSpacing + avRes.minorStep).toInt()
        )
        if (labelRect.left < 0) {
            val push = -labelRect.left
            posX += push
            labelRect.offset(push, 0)
        } else if (labelRect.right > width) {
            val push = labelRect.right - width
            posX -= push
            labelRect.offset(-push, 0)
        }
        // onDraw resets labelDrawn each frame and draws labels in the order start, cursors, end,
        // so a later label yields to an earlier one that collides with it.
        if (labelDrawn && Rect.intersects(lastLabelRect, labelRect)) return
        canvas.drawText(label, posX, labelBaseY, avRes.labelPaint)
        lastLabelRect.set(labelRect)
        labelDrawn = true
    }

    private var lastLabelY = Float.MIN_VALUE

    /**
     * Draws only in wide layouts, placing right-aligned text left of a short tick at the label
     * column edge.
     */
    private fun drawYLabel(canvas: Canvas, d: Double) {
        if (!avRes.isWideLayout) return
        val y = toScreenY(d)
        if (abs(y - lastLabelY) < avRes.labelPaint.textSize) return
        val label = UnitFormatter.formatElevation(d, formatter).format(context)
        val xEnd = avRes.labelWidth
        canvas.drawLine(xEnd - avRes.gridSpacing, y, xEnd, y, avRes.linePaint)
        avRes.labelPaint.textAlign = Paint.Align.RIGHT
        // Offsetting the baseline by a third of the text size roughly centres the text on the
        // tick.
        canvas.drawText(label, xEnd - avRes.gridSpacing - avRes.majorStep, avRes.labelPaint.textSize / 3f + y, avRes.labelPaint)
        lastLabelY = y
    }

    override fun drawContent(canvas: Canvas) {
        val x1 = toScreenX(vc.xEnd)
        // In path mode the path is rebuilt only when the viewport flagged a change, either through
        // computeScale or a new drawMethod, and the flag is then cleared.
        if (drawMethod == DRAW_METHOD_PATH) {
            if (vc.isRedrawNeeded) {
                buildPath()
                vc.setRedrawNeeded(false)
            }
            val saved = canvas.save()
            try {
                // Clipping to the data area trims the extra points buildPath keeps beyond each end
                // of the visible range.
                canvas.clipRect(avRes.labelWidth, avRes.halfStep.toFloat(), x1, (canvas.height - avRes.totalLength).toFloat())
                if (vc.isClamped) {
                    val zeroY = toScreenY(0.0)
                    val minY = toScreenY(vc.yMin)
                    canvas.drawRect(avRes.labelWidth, minY, x1, zeroY, areaPaint)
                }
                canvas.drawPath(profilePath, figurePaint)
                canvas.drawPath(topHighlightPath, linePaint)
            } finally {
                canvas.restoreToCount(saved)
            }
            drawAxes(canvas)
            return
        } else if (drawMethod == DRAW_METHOD_POINTS) {
            // Points mode draws every point as a circle with no range check and no clipping, and
            // then draws the axes.
            for (p in elevationPoints!!) {
                canvas.drawCircle(toScreenX(p.distance.toDouble()), toScreenY(p.elevation), pointRadius, figurePaint)
            }
        }
        drawAxes(canvas)
    }

    /**
     * Drawing needs a valid data set and dataReady. With no data set, or an invalid one, it shows
     * the centred no-data text. A valid set that is not ready yet returns without drawing
     * anything, because the return inside the inline also leaves onDraw.
     */
    override fun onDraw(canvas: Canvas) {
        if (isInEditMode) {
            canvas.drawLine(
                0.0f,
                height.toFloat(),
                width.toFloat(),
                0.0f,
                figurePaint
            )
        }

        elevationDataSet?.also { ds ->
            if (ds.isValid) {
                if (!dataReady) return
                super.onDraw(canvas)

                // segment dividers
                if (ds.segmentOffsets?.isNotEmpty() == true) {
                    // Segment dividers run vertically from elevation 0 up to the top of the
                    // visible span at each offset distance.
                    val y1 = toScreenY(0.0)
                    val y2 = toScreenY(vc.stepSize)
                    for (o in elevationDataSet!!.segmentOffsets) {
                        val x = toScreenX(o.toDouble())
                        avRes.drawLine(canvas, x, y1, x, y2)
                    }
                }

                labelDrawn = false
                drawXLabel(canvas, vc.xStart)

                if (cursors.isNotEmpty()) {
                    val startX1 = toScreenX(vc.xEnd)
                    val yX = avRes.labelWidth

                    for (c in cursors) {
                        if (c.isVisible) {
                            val posX = toScreenX(c.posX.toDouble())
                            val posY = toScreenY(c.posY.toDouble())

                            // A label defaults to centred above its point. It flips below when the
                            // point is within one label height of the top, and to the right or
                            // left when the point is within one label height of an edge of the
                            // data area.
                            var horizAlign = HAlign.CENTER
                            var vertAlign = VAlign.TOP

                            // move the label to top/bottom in case of collision
                            if (posY <= c.labelHeight) {
                                vertAlign = VAlign.BOTTOM
                            }

                            // move the label to left/right in case of collision
                            if (posX <= avRes.labelWidth + c.labelHeight) {
                                horizAlign = HAlign.RIGHT
                            } else if (posX >= avRes.labelWidth + vc.pixelWidth - c.labelHeight) {
                                horizAlign = HAlign.LEFT
                            }

                            val bubble = c.labelView
                            bubble.setAlignment(horizAlign, vertAlign)
                            bubble.draw(canvas, posX, posY)

                            canvas.drawCircle(posX, posY, avRes.baseSize, avRes.linePaint)
                            canvas.drawPoint(posX, posY, avRes.linePaint)
                            val yYMinElevation = toScreenY(vc.yMin)

                            // vertical line
                            avRes.drawLine(canvas, posX, posY - avRes.baseSize, posX, yYMinElevation)
                            // horizontal line on left side to the y axis
                            avRes.drawLine(canvas, yX, posY, posX - avRes.baseSize, posY)
                            // horizontal line on right side to the end
                            avRes.drawLine(canvas, posX + avRes.baseSize, posY, startX1, posY)

                            drawXLabel(canvas, c.posX.toDouble())
                        }
                    }
                }

                // The end-distance label is drawn last, so it is skipped if it collides with the
                // start label or with a cursor label.
                drawXLabel(canvas, vc.xEnd)
                return
            }
        }

        canvas.drawText("[${context.getString(ResourceIdBlockE.noData)}]", width / 2f, height / 2f, avRes.titlePaint)
    }

    /**
     * Example: labelWidth 40, xStart 0, 0.2 px per metre and 1000 m give x 240.
     */
    private fun toScreenX(wx: Double): Float {
        return (avRes.labelWidth + vc.xScaleFactor * (wx - vc.xStart)).toFloat()
    }

    /**
     * Values are measured from elevation 0 when minElevation is 0 or when they lie clearly below
     * minElevation. Otherwise they are measured from minElevation and lifted by dotPadding.
     * Example: viewHeight 260, totalLength 40, yScale 0.4, minElevation 100 and 300 m give 260 -
     * 80 - 40 - 4 = 136.
     */
    private fun toScreenY(wy: Double): Float {
        val baseline = if (vc.minElevation == 0.0 || (wy < vc.minElevation && abs(wy - vc.minElevation) > 0.00001)) {
            viewHeight - vc.yScale * wy - avRes.totalLength
        } else {
            viewHeight - vc.yScale * (wy - vc.minElevation) - avRes.totalLength - avRes.dotPadding
        }
        return baseline.toFloat()
    }

    fun getXStartOffset(): Float {
        return xStartOffset
    }

    /**
     * Set a start offset for x.
     *
     * @param xStartOffset
     */
    fun setXStartOffset(xStartOffset: Float) {
        // Changes only the values shown in x labels, not where they are placed.
        this.xStartOffset = xStartOffset
    }

    private var dataReady = false

    private var viewWidth = 0f
    private var viewHeight = 0f

    private var labelDrawn = false

    private val labelRect = Rect()
    private val lastLabelRect = Rect()
    private val pointRadius: Float
    private var xStartOffset = 0f

    // callback notified once the data is loaded
    private var callback: Route.RouteListener? = null
    private var callbackDone = false  // true once the callback was notified, prevents re-fire on viewport changes

    /**
     * Automatically adjust the x-y scale.
     *
     *  `true` adjust the xy-scale to a reasonable value.
     */
    var autoAdjustXYScale = true

    /**
     * The maximum of allowed x-y-scale; only used in case of auto scaling.
     */
    var xyScaleMax = 100.0

    private var sampleData: List<GeoPoint>? = null

    /**
     * The paints are fixed here. In the layout editor, six sample points are run through loadData
     * so that a profile can be previewed.
     */
    init {
        figurePaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#cc6666cc")
            style = Paint.Style.FILL_AND_STROKE
        }

        linePaint = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#ff3333cc")
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(Dimens.lineWidth)
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        areaPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.parseColor("#884444aa")
        }

        setBackgroundColor(Color.TRANSPARENT)
        pointRadius = resources.getDimension(DimenRes.pointRadius)

        // With the pattern "###.##" the scale prints without a trailing separator, for example 2.0
        // as "1:2" and 0.8 as "1:0.8".
        xyFormat.isDecimalSeparatorAlwaysShown = false

        if (isInEditMode) {
            sampleData = CollectionUtils.toList(arrayOf<GeoPoint>(
                    GeoPoint(50.0, 7.0, 80f),
                    GeoPoint(50.1, 7.1, 91f),
                    GeoPoint(50.2, 7.1, 123f),
                    GeoPoint(50.2, 7.2, 111f),
                    GeoPoint(50.25, 7.25, 98f),
                    GeoPoint(50.3, 7.28, 132f)))
            loadData(null)
        }
    }

    companion object {
        private const val DRAW_METHOD_PATH = 0
        private const val DRAW_METHOD_POINTS = 1
    }
}
