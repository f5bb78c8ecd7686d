/*
 * Draws a latitude/longitude grid with degree labels. Below the map view's unique-tile zoom level
 * it draws fixed lines only. Otherwise it derives a line spacing from the degrees that a fixed
 * screen distance spans at the screen centre and rounds that spacing to a 1, 2 or 5 step. It then
 * draws every multiple of the step across the clamped visible extent. Each line gets a weight from
 * labelStepFor based on how round its value is. Labels follow at a second, wider spacing. The
 * scratch points, rect and matrix are shared by all the helpers during one draw.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import app.math.MathHelper
import app.overlay.MapOverlay
import app.res.dimen.DimenRes
import app.res.ids.ResourceIdSetH
import app.util.ErrorLog
import app.util.GeoUtils
import app.util.GridMath
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextItem
import com.miberen.mapapp.ui.VAlign
import geo.GeoPoint
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

class GraticuleOverlay(ctx: Context) : RouteOverlay2(ctx) {

    /**
     * Mantissas tried by roundToNice, in increasing order.
     */
    private val NICE_STEPS = doubleArrayOf(1.0, 2.0, 5.0)
    private val bounds = Rect()
    private val rotation = Matrix()
    private val pointsA = FloatArray(2)
    private val pointsB = FloatArray(2)
    private val startPoint2 = GeoPoint()
    private val endPoint2 = GeoPoint()
    private val tmpGeo = GeoPoint()

    /**
     * Keeps both label text sizes equal to the base width whenever it changes.
     */
    override var baseWidth: Float
        get() = super.baseWidth
        set(f) {
            super.baseWidth = f
            parallelLabels.textSize = f
            meridianLabels.textSize = f
        }

    override fun getLabel(ctx: Context): String {
        return ctx.getString(ResourceIdSetH.graticuleLabel)
    }

    /**
     * Multiples of 10, 5 and 2 degrees, in micro degrees. categoryIndex scales them by a power of
     * ten for each magnitude step.
     */
    private val SCALE_DIVISORS = intArrayOf(10_000_000, 5_000_000, 2_000_000)

    // Index of the first scaled divisor the value (in micro degrees) is a multiple of; 0 for multiples of 10
    private fun categoryIndex(value: Double, from: Int, to: Int): Int {
        if (isRoundDegree(value)) {
            return 0
        }

        // Example: value 2.5 with from 1 and to 0 gives intVal 2,500,000. At step 1 (base 1), none
        // of 10,000,000, 5,000,000 or 2,000,000 divides it, so idx reaches 3. At step 0 (base
        // 0.1), 1,000,000 fails and 500,000 divides it, so the result is 4. A lower index means a
        // rounder value.
        val intVal = (value * 1e6).toInt()
        var idx = 0
        var step = from
        while (step >= to) {
            val base = 10.0.pow(step - 1)
            for (divisor in SCALE_DIVISORS) {
                val check = (base * divisor).toInt()
                if (intVal % check == 0) {
                    return idx
                }
                idx++
            }

            step--
        }


        return idx
    }

    private var showLabels = true

    /**
     * Turns the category index into a weight from 0 to 3 by its share of all categories. Example:
     * from 1 and to 0 give d = 2 × 3 = 6, so category 4 yields 4 / 6 × 3 = 2.
     */
    private fun labelStepFor(value: Double, from: Int, to: Int): Int {
        val rounded = GridMath.roundToStep(value, to.absoluteValue)
        val categoryIndex = categoryIndex(rounded, from, to)
        val d = (((from - to).absoluteValue + 1) * SCALE_DIVISORS.size).toDouble()
        ErrorLog.logDebug("val: $rounded (${(rounded * 1e6).toInt()}), cat: $categoryIndex , d  : $d")

        return MathHelper.roundToInt(categoryIndex / d * 3.0)
    }

    /**
     * Screen distance used as the minimum line spacing in drawContent.
     */
    private val labelOffset = ctx.resources.getDimension(DimenRes.graticuleMinSpacing)

    private val parallelLabels = TextItem(ctx, null, baseWidth, labelTextColor, labelBgColor, HAlign.CENTER, VAlign.TOP)

    private val meridianLabels = TextItem(ctx, null, baseWidth, secondaryTextColor, secondaryBgColor, HAlign.RIGHT, VAlign.CENTER)

    /**
     * Draws one meridian across the full latitude range and labels it at the projected start
     * point, offset by tickWidth.
     */
    private fun drawMeridian(canvas: Canvas, h: MapView, lon: Double) {
        h.projectLine(lon, -180.0, lon, 180.0, startPoint, endPoint, true)
        drawLinePoints(canvas, startPoint, endPoint, 0)

        meridianLabels.apply {
            setOffset(tickWidth)
            text = GeoUtils.formatLabel(lon)
            draw(canvas, startPoint.x, startPoint.y, h.mapRotation)
        }
    }

    private fun drawParallel(canvas: Canvas, h: MapView, lat: Double) {
        h.projectLine(-85.0, lat, 85.0, lat, startPoint, endPoint, true)
        drawLinePoints(canvas, startPoint, endPoint, 0)

        parallelLabels.apply {
            setOffset(iconRadius)
            text = GeoUtils.formatLabel(lat)
            draw(canvas, startPoint.x, startPoint.y, h.mapRotation)
        }
    }

    /**
     * Gives the latitude degrees spanned by a vertical screen segment of the given size, centred
     * in bounds and rotated with the map, rounded up to a nice step. bounds must first be filled
     * by getScreenRect.
     */
    private fun latSpacing(h: MapView, size: Float): Double {
        val dy = size / 2f
        val sx = bounds.centerX().toFloat()
        val sy = bounds.centerY().toFloat()
        rotation.reset()
        rotation.postRotate(h.mapRotation, sx, sy)
        pointsA[0] = sx
        pointsA[1] = sy - dy
        rotation.mapPoints(pointsA)
        h.screenToGeo(pointsA[0], pointsA[1], startPoint2)
        pointsB[0] = sx
        pointsB[1] = sy + dy
        rotation.mapPoints(pointsB)
        h.screenToGeo(pointsB[0], pointsB[1], endPoint2)
        return roundToNice((startPoint2.latitude - endPoint2.latitude).absoluteValue)
    }

    /**
     * Horizontal counterpart of latSpacing, returning the rounded longitude span.
     */
    private fun lonSpacing(h: MapView, size: Float): Double {
        val dx = size / 2f
        val sx = bounds.centerX().toFloat()
        val sy = bounds.centerY().toFloat()
        rotation.reset()
        rotation.postRotate(h.mapRotation, sx, sy)
        pointsA[0] = sx - dx
        pointsA[1] = sy
        rotation.mapPoints(pointsA)
        h.screenToGeo(pointsA[0], pointsA[1], startPoint2)
        pointsB[0] = sx + dx
        pointsB[1] = sy
        rotation.mapPoints(pointsB)
        h.screenToGeo(pointsB[0], pointsB[1], endPoint2)
        return roundToNice((startPoint2.longitude - endPoint2.longitude).absoluteValue)
    }

    /**
     * Returns the first step m × 10^exp, with m in 1, 2, 5, that exceeds value. Example with exp
     * 0: 3.2 skips 1 and 2 and returns 5. For 7, the quotient is at least 5, so exp becomes 1 and
     * the result is 10.
     */
    private fun roundToNice(value: Double): Double {
        var exp = GridMath.magnitudeOf(value)

        if (value / 10.0.pow(exp) >= 5) {
            exp += 1
        }

        for (m in NICE_STEPS) {
            val step = m * 10.0.pow(exp)
            if (value / step < 1.0) {
                return step
            }
        }
        // Reached only when no step exceeds value, for instance with NaN input.
        return 1.0
    }

    private fun isRoundDegree(value: Double): Boolean {
        // Uses the double remainder, so 20.0 and -30.0 count as round but 25.0 does not.
        return value % 10.0 == 0.0
    }

    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        // At low zoom, the grid is reduced to three fixed meridians and three fixed parallels.
        if (mapView.zoomLevel < mapView.uniqueTileZoomLevel) {
            drawMeridian(canvas, mapView, -85.0)
            drawMeridian(canvas, mapView, 0.0)
            drawMeridian(canvas, mapView, 85.0)
            drawParallel(canvas, mapView, -180.0)
            drawParallel(canvas, mapView, 0.0)
            drawParallel(canvas, mapView, 180.0)


        } else {


            // drawStyle's north, south, west and east are read after setBounds and clamped to ±85
            // latitude and ±180 longitude. bounds and tmpGeo receive the screen rect and the map
            // centre used later.
            mapView.setBounds(drawStyle)
            mapView.getScreenRect(bounds)
            mapView.getCenter(tmpGeo)
            val lat1 = min(drawStyle.north, 85.0)
            val lat2 = max(drawStyle.south, -85.0)
            val lon1 = max(drawStyle.west, -180.0)
            val lon2 = min(drawStyle.east, 180.0)
            // The spacing is the nice step just above the degrees covered by labelOffset pixels,
            // so near the centre the lines are at least that far apart.
            val minimalLonSpacing = lonSpacing(mapView, labelOffset)
            val minimalLatSpacing = latSpacing(mapView, labelOffset)
            // The start and end snap outward to multiples of the spacing and are clamped again, so
            // the loops cover the whole visible range.
            val startLat = max(GridMath.floorToStep(lat2, minimalLatSpacing), -85.0)
            val endLat = min(GridMath.ceilToStep(lat1, minimalLatSpacing), 85.0)
            val startLon = max(GridMath.floorToStep(lon1, minimalLonSpacing), -180.0)
            val endLon = min(GridMath.ceilToStep(lon2, minimalLonSpacing), 180.0)
            // The magnitude of the larger endpoint becomes labelStepFor's from, and the spacing's
            // magnitude becomes its to.
            val fromLon = max(startLon, endLon)
            val fromLat = max(startLat, endLat)
            val toLon = GridMath.magnitudeOf(fromLon)
            val toLat = GridMath.magnitudeOf(fromLat)
            val lonCategory = GridMath.magnitudeOf(minimalLonSpacing)
            val latCategory = GridMath.magnitudeOf(minimalLatSpacing)

            // first and last parallel

            val p0lat = kotlin.math.min(drawStyle.north, drawStyle.south)
            val p1lat = kotlin.math.max(drawStyle.north, drawStyle.south)

            // Each meridian runs between the lower and upper visible latitude at one multiple of
            // the spacing.
            var eastingStep = startLon
            while (eastingStep <= endLon) {
                val labelStep = labelStepFor(eastingStep, toLon, lonCategory)
                mapView.latLonToGeo(p0lat, eastingStep, startPoint, true)
                mapView.latLonToGeo(p1lat, eastingStep, endPoint, true)
                drawLinePoints(canvas, startPoint, endPoint, labelStep)

                eastingStep += minimalLonSpacing
            }

            // first and last meridian
            val p0lon = kotlin.math.min(drawStyle.west, drawStyle.east)
            val p1lon = kotlin.math.max(drawStyle.west, drawStyle.east)


            // Each parallel likewise runs between the western and eastern visible edges.
            var northingStep = startLat
            while (northingStep <= endLat) {
                val labelStep = labelStepFor(northingStep, toLat, latCategory)

                ErrorLog.logDebug("easting step cat: $labelStep")
                mapView.latLonToGeo(northingStep, p0lon, startPoint, true)
                mapView.latLonToGeo(northingStep, p1lon, endPoint, true)
                ErrorLog.logDebug("reuse0: $startPoint")
                ErrorLog.logDebug("reuse1: $endPoint")
                drawLinePoints(canvas, startPoint, endPoint, labelStep)

                northingStep += minimalLatSpacing
            }

            if (showLabels) {
                // draw labels
                val mapRotation = mapView.mapRotation
                // Label padding scales with |sin 2θ|: it is 0 at 0° or 90° rotation and 1 at 45°,
                // where it adds 3 × baseWidth.
                val paddingFactor = abs(sin(2 * mapRotation * (Math.PI / 180))).toFloat()
                val paddingDelta = paddingFactor * (baseWidth * 3)
                val labelOffset = iconRadius + paddingDelta
                // Label spacing uses highlightWidth pixels instead of labelOffset, which gives
                // each axis its own nice step.
                val stepX = lonSpacing(mapView, highlightWidth)
                val stepY = latSpacing(mapView, highlightWidth)

                var labelStepX = GridMath.ceilToStep(lon1, stepX)
                val labelEndX = GridMath.floorToStep(lon2, stepX) + stepX
                while (labelStepX <= labelEndX) {
                    // Each longitude label is drawn at the start point that projectLine returns
                    // for that value, using the centred, top-aligned parallelLabels.
                    mapView.projectLine(-85.0, labelStepX, tmpGeo.latitude, labelStepX, startPoint, endPoint, true)
                    parallelLabels.apply {
                        setOffset(labelOffset)
                        text = GeoUtils.formatLabel(labelStepX)
                        draw(canvas, startPoint.x, startPoint.y, mapRotation)
                    }
                    labelStepX += stepX
                }

                // Latitude labels use the right-aligned meridianLabels offset by tickWidth. The
                // loop runs one step past the floored northern edge.
                var labelStepY = GridMath.ceilToStep(lat2, stepY)
                val labelEndY = GridMath.floorToStep(lat1, stepY) + stepY
                while (labelStepY <= labelEndY) {
                    mapView.projectLine(labelStepY, startLon, labelStepY, startLon + stepX, startPoint, endPoint, true)
                    meridianLabels.apply {
                        setOffset(tickWidth)
                        text = GeoUtils.formatLabel(labelStepY)
                        draw(canvas, startPoint.x, startPoint.y, mapRotation)
                    }
                    labelStepY += stepY
                }
            }

        }
    }
}
