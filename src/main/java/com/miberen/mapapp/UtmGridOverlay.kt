/*
 * Draws a UTM grid over a MapView: zone boundary lines at every zoom, zone-band labels at zoom 4
 * and 5, and from zoom 6 a lattice of grid dots with coordinate labels. drawContent drives each
 * frame: it reads the visible lat/lon box, draws the zone lines, and at zoom 6 and up converts the
 * box corners to UTM and picks round steps from the metres that gridSpacingPx covers on screen. It
 * then walks every grid point. While walking, it stores the first visible point for each easting
 * and each northing in lonEntries and latEntries. The label passes read those maps afterwards, so
 * they must run after the dot loop in the same frame. Points, GeoResults, buffers and the matrix
 * are fields reused by every helper, and each call overwrites what the previous one left in them.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.view.View
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextItem
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VAlign
import common.Strings
import design.Dimens
import geo.BoundingBox
import geo.CoordPair
import geo.GeoPoint
import geo.PointF2
import app.overlay.MapOverlay.DrawTarget
import app.util.ErrorLog
import com.miberen.mapapp.GeoResult
import app.util.GridMath
import util.LazyHolder
import app.util.LineClipper
import util.UtmProjection
import java.text.DecimalFormat
import java.util.HashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

class UtmGridOverlay(ctx: Context) : RouteOverlay2(ctx) {

    /**
     * Does every conversion between lat/lon and UTM and supplies band latitude bounds; its results
     * land in the shared GeoResult and buffer fields.
     */
    private val projection = UtmProjection()

    companion object {
        // Formats grid labels with no decimals, so a northing of 5432000.0 is shown as 5432000.
        private val labelFormat = DecimalFormat("0")
    }

    override fun getLabel(ctx: Context) = ctx.getString(Strings.utmGridLabel)

    /**
     * Scratch objects reused on every draw, so no frame allocates them; each helper overwrites
     * them, so their contents only hold until the next helper call.
     */
    private val tmpLatLon = CoordPair()
    /**
     * fillZoneBounds writes a band's south latitude into index 0 and its north latitude into index
     * 1.
     */
    private val latLonBuf = DoubleArray(2)
    private val tmpRectF = RectF()

    /**
     * Pixel bounds of the view, set per frame in drawContent; the spacing helpers rotate their
     * sample points around its center.
     */
    private val viewRect = Rect()
    private val viewBounds = RectF()

    private val tmpPoint = PointF2()
    private val tmpGeoPoint = GeoPoint()

    private val rotationMatrix = Matrix()
    private val tmpPtA = FloatArray(2)
    private val tmpPtB = FloatArray(2)

    /**
     * Both are passed as latitudes: the first and last band edge are the two ends of most vertical
     * zone lines in drawGridLines.
     */
    private val gridEastMin = UtmProjection.bandEdges()[0]
    private val gridEastMax = UtmProjection.bandEdges()[UtmProjection.bandEdges().size - 1]

    /**
     * utmA is the general UTM scratch and utmB the second sample in the spacing helpers. utmTmp
     * holds the map center in UTM and seeds utmA and utmB before each checked conversion there.
     */
    private val utmA = GeoResult()
    private val utmB = GeoResult()
    private val utmTmp = GeoResult()
    /**
     * viewBoundsLatLon is the visible lat/lon box and utmBounds a box derived from the map center.
     * gridBounds is the visible box merged with utmBounds when they overlap; grid points outside
     * it are skipped.
     */
    private val viewBoundsLatLon = BoundingBox()
    private val utmBounds = BoundingBox()
    private val gridBounds = BoundingBox()
    /**
     * Draws the icon used at grid points lying on 100 km lines in both axes.
     */
    private val iconDrawer = LineClipper()

    /**
     * Text for the grid zone/band label
     */
    private val bandLabel = TextItem(ctx, null, baseWidth, labelTextColor, labelBgColor)

    /**
     * Shows the zone label near the grid's north-west corner at zoom 6 and up, with its position
     * clamped into the view.
     */
    private val zoneLabel =
        TextItem(ctx, null, ctx.resources.getDimension(Dimens.zoneLabelTextSize), Color.WHITE, Color.parseColor("#cc33cc33"), HAlign.RIGHT, VAlign.BOTTOM)

    /**
     * Shared by every drawMarker call, which sets its color twice per dot, so after a call it
     * holds the last inner color.
     */
    private val gridPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.parseColor("#cc000000")
    }

    /**
     * Factors for niceStep, giving the step sequence 1, 2, 5, 10, 20, 50 and so on.
     */
    private val scaleSteps = doubleArrayOf(1.0, 2.0, 5.0)

    /**
     * Snapshot of one grid point, stored as the first visible point found for an easting or
     * northing and read by the label passes.
     */
    private class GridEntry {
        val utmCoord = GeoResult()
        val latLon = GeoPoint()
        val pixelPos = PointF2()

        // Copies the given values into its own objects, so later reuse of utmA or startPoint by
        // the caller does not change the entry.
        fun update(utm: GeoResult, latLonValues: DoubleArray, pf: PointF2) {
            utmCoord.copyFrom(utm)
            latLon.setLatLon(latLonValues[0], latLonValues[1])
            pixelPos.setFromPoint(pf)
        }
    }

    /**
     * Supplies GridEntry objects and is reset each frame; get() may give null, which the maps then
     * store as null, and the label passes skip it.
     */
    private val entryPool = LazyHolder { GridEntry() }
    /**
     * Keyed by exact easting (lonEntries) or northing (latEntries) values; a label pass only finds
     * an entry when its own loop reaches the identical Double.
     */
    private val lonEntries = HashMap<Double, GridEntry?>()
    private val latEntries = HashMap<Double, GridEntry?>()
    /**
     * Per-frame cache of labelStep for each northing, since the inner loop meets the same northing
     * once per easting column.
     */
    private val zoneCache = HashMap<Double, Int>()

    /**
     * Keep the zone label inside the view: x stays between minLeft and width minus edgeInset, y
     * between minTop and height minus edgeInset.
     */
    private val edgeInset = ctx.resources.getDimension(DimenRes.labelEdgeInset)
    private val minLeft = ctx.resources.getDimension(DimenRes.labelMinLeft)
    private val minTop = ctx.resources.getDimension(DimenRes.labelMinTop)

    /**
     * Index 0 is the 100 km marker radius and indices 1 to 3 are dot radii; drawMarker picks one
     * by gradation step.
     */
    private val circleRadii: FloatArray

    private val eastingLabel: TextItem
    private val northingLabel: TextItem
    private val zoneLabelView: TextLabel
    private val gridSpacingPx: Float

    /**
     * Tried in this order by findStepIndex within each decade, so a smaller index means the value
     * is divisible by a coarser multiple.
     */
    private val gridDivisors: DoubleArray

    init {
        val res = ctx.resources

        tickWidth = res.getDimension(DimenRes.tickWidth)

        circleRadii = floatArrayOf(
            res.getDimension(Dimens.markerRadius),
            res.getDimension(DimenRes.dotRadiusMajor),
            res.getDimension(DimenRes.dotRadiusMedium),
            res.getDimension(DimenRes.dotRadiusMinor),
        )

        // As drawContent uses them, eastingLabel shows northing values and northingLabel shows
        // easting values.
        eastingLabel = TextItem(ctx, null, baseWidth, labelTextColor, labelBgColor, HAlign.CENTER, VAlign.TOP)

        northingLabel = TextItem(ctx, null, baseWidth, secondaryTextColor, secondaryBgColor, HAlign.RIGHT, VAlign.CENTER)

        val labelTextSize = res.getDimension(Dimens.labelTextSize)
        zoneLabelView = TextLabel(ctx, null, labelTextSize, Color.BLACK, Color.parseColor("#33ffffff"), Layout.Alignment.ALIGN_CENTER, HAlign.CENTER, VAlign.BOTTOM, res.getDimension(Dimens.labelInset)).apply {
            padding = res.getDimension(DimenRes.tickWidth)
        }

        gridSpacingPx = res.getDimension(DimenRes.gridSpacing)
        // Pixel span used to choose the coarser label step, never smaller than gridSpacingPx; for
        // example 12 px text and 60 px spacing give 84 px.
        highlightWidth = max(gridSpacingPx, 7 * labelTextSize)

        gridDivisors = doubleArrayOf(10.0, 5.0, 2.0)
    }

    /**
     * Setting baseWidth also resizes bandLabel, eastingLabel and northingLabel to the same value;
     * zoneLabel keeps its own size.
     */
    override var baseWidth: Float
        get() = super.baseWidth
        set(baseWidthValue) {
            super.baseWidth = baseWidthValue
            bandLabel.textSize = baseWidthValue
            eastingLabel.textSize = baseWidthValue
            northingLabel.textSize = baseWidthValue
        }

    // projection helpers under the names used below
    private fun MapView.projectPoint(lat: Double, lon: Double, rcv: PointF2, clip: Boolean) {
        geoToScreen(lat, lon, rcv, clip)
    }

    private fun MapView.projectLine(lat0: Double, lon0: Double, lat1: Double, lon1: Double, p0: PointF2, p1: PointF2, clip: Boolean) {
        geoToScreen(lat0, lon0, p0, clip)
        geoToScreen(lat1, lon1, p1, clip)
    }

    /**
     * Draws a filled circle in fillColor, then one in bgColor at 0.66 of the radius over it,
     * leaving a ring; with a 10 px radius the inner disc is 6.6 px. Step 0 uses the marker radius
     * and the major colors. Other steps use circleRadii[step] with the halo and dot colors.
     */
    private fun drawMarker(canvas: Canvas, point: PointF2, step: Int) {
        ErrorLog.logMessage("drawCircle: $point")
        val r: Float
        val bgColor: Int
        val fillColor: Int
        when (step) {
            0 -> {
                r = circleRadii[0]
                bgColor = majorDotCenterColor
                fillColor = majorDotColor
            }

            1 -> {
                r = circleRadii[step]
                bgColor = haloColor
                fillColor = dotColor
            }

            else -> {
                r = circleRadii[step]
                bgColor = haloColor
                fillColor = dotColor
            }
        }
        gridPaint.color = fillColor
        canvas.drawCircle(point.x, point.y, r, gridPaint)
        gridPaint.color = bgColor
        canvas.drawCircle(point.x, point.y, r * 0.66f, gridPaint)
    }

    /**
     * Labels each zone-band cell that overlaps the visible box with text such as 32V, drawn at the
     * center of the cell's projected corners.
     */
    private fun drawZoneLabels(canvas: Canvas, mapView: MapView, north: Double, south: Double, west: Double, east: Double) {
        for (i in 1..60) {
            val lonStart = zoneLongitude(i)
            val lonEnd = zoneLongitude(i + 1)

            // Zones whose whole 6° span lies west or east of the view are skipped; touching the
            // edge counts as outside.
            if (lonEnd <= west || lonStart >= east) continue

            for (band in UtmProjection.zoneNames()) {
                projection.fillZoneBounds(band, latLonBuf)
                val zoneNORTH = latLonBuf[1]
                val zoneSOUTH = latLonBuf[0]

                // Bands entirely north or south of the view are skipped.
                if (zoneSOUTH > north || zoneNORTH < south) continue

                val s: Double
                val e: Double

                // Standard UTM exceptions: in band V, zone 31 ends at 3° and zone 32 starts there,
                // so 32V covers 3° to 12°.
                if (band == "V") {
                    when (i) {
                        31 -> {
                            s = lonStart
                            e = lonEnd - 3.0
                        }

                        32 -> {
                            s = lonStart - 3.0
                            e = lonEnd
                        }

                        else -> {
                            s = lonStart
                            e = lonEnd
                        }
                    }
                } else if (band == "X") {
                    // Zones 32, 34 and 36 have no X cell; break leaves the band loop, so that zone
                    // gets no label for X or any band after it in zoneNames.
                    if (i == 32 || i == 34 || i == 36) break

                    // The remaining X cells are widened: 31X spans 0° to 9°, 33X 9° to 21°, 35X
                    // 21° to 33° and 37X 33° to 42°.
                    s = if (i == 33 || i == 35 || i == 37) lonStart - 3.0 else lonStart
                    e = if (i == 31 || i == 33 || i == 35) lonEnd + 3.0 else lonEnd
                } else {
                    s = lonStart
                    e = lonEnd
                }

                // RectF.set does not sort the corners, but centerX and centerY are plain averages,
                // so the label lands mid-cell whichever corner projects left.
                mapView.projectPoint(zoneNORTH, s, startPoint, true)
                mapView.projectPoint(zoneSOUTH, e, tmpPoint, true)

                tmpRectF.set(startPoint.x, startPoint.y, tmpPoint.x, tmpPoint.y)

                bandLabel.text = "$i$band"
                bandLabel.draw(
                    canvas,
                    tmpRectF.centerX(),
                    tmpRectF.centerY()
                )
            }
        }
    }

    /**
     * Draws vertical lines at each zone's western edge inside the view, then horizontal lines at
     * band edges.
     */
    private fun drawGridLines(canvas: Canvas, mapView: MapView, north: Double, south: Double, west: Double, east: Double) {
        for (i in 1..60) {
            val lon = zoneLongitude(i)
            // Only edges strictly between west and east are drawn.
            if (lon <= west || lon >= east) continue

            when {
                // The edges of zones 1, 30 and 60 run the full span from 85° to -85°.
                i == 30 || i == 1 || i == 60 -> {
                    mapView.projectLine(85.0, lon, -85.0, lon, startPoint, endPoint, true)
                    drawLinePoints(canvas, startPoint, endPoint, 0)
                }

                // Edges from 6° to 36° follow the V and X exceptions. The 6° line skips band V,
                // where the boundary sits at 3°. No edge here crosses band X except the added
                // lines at 9°, 21° and 33°.
                i in 32..37 -> {
                    projection.fillZoneBounds("X", latLonBuf)
                    val xSouth = latLonBuf[0]
                    val xNorth = latLonBuf[1]

                    if (i == 32) {
                        projection.fillZoneBounds("V", latLonBuf)
                        val vSouth = latLonBuf[0]
                        val vNorth = latLonBuf[1]

                        mapView.projectLine(xSouth, lon, vNorth, lon, startPoint, endPoint, false)
                        drawLinePoints(canvas, startPoint, endPoint, 0)

                        mapView.projectLine(vSouth, lon, gridEastMin, lon, startPoint, endPoint, false)
                        drawLinePoints(canvas, startPoint, endPoint, 0)

                        // The 31V/32V boundary at 3°, drawn only across band V.
                        val lonMinus3 = lon - 3.0
                        mapView.projectLine(vNorth, lonMinus3, vSouth, lonMinus3, startPoint, endPoint, false)
                        drawLinePoints(canvas, startPoint, endPoint, 0)

                        // The 31X/33X boundary at 9°, drawn only across band X.
                        val lonPlus3 = lonMinus3 + 6.0
                        mapView.projectLine(xNorth, lonPlus3, xSouth, lonPlus3, startPoint, endPoint, false)
                        drawLinePoints(canvas, startPoint, endPoint, 0)
                    } else {
                        mapView.projectLine(xSouth, lon, gridEastMin, lon, startPoint, endPoint, false)
                        drawLinePoints(canvas, startPoint, endPoint, 0)
                        if (i == 34 || i == 36) {
                            val lonPlus3 = lon + 3.0
                            mapView.projectLine(xNorth, lonPlus3, xSouth, lonPlus3, startPoint, endPoint, false)
                            drawLinePoints(canvas, startPoint, endPoint, 0)
                        }
                    }
                }

                else -> {
                    mapView.projectLine(gridEastMax, lon, gridEastMin, lon, startPoint, endPoint, true)
                    drawLinePoints(canvas, startPoint, endPoint, 0)
                }
            }
        }

        // Horizontal lines span the view's longitude range whichever order west and east come in.
        val leftLon = min(west, east)
        val rightLon = max(west, east)
        // Each band's south edge strictly inside the view gets a line; the north edge of the last
        // band in zoneNames is added after it, closing the top.
        for (i in UtmProjection.zoneNames()) {
            projection.fillZoneBounds(i, latLonBuf)
            val lat = latLonBuf[0]
            if (lat <= south || lat >= north) continue

            mapView.projectLine(lat, leftLon, lat, rightLon, startPoint, endPoint, true)
            drawLinePoints(canvas, startPoint, endPoint, 0)
        }
        projection.fillZoneBounds(UtmProjection.zoneNames()[UtmProjection.zoneNames().size - 1], latLonBuf)
        val lat = latLonBuf[1]
        if (lat > south && lat < north) {
            mapView.projectLine(lat, leftLon, lat, rightLon, startPoint, endPoint, true)
            drawLinePoints(canvas, startPoint, endPoint, 0)
        }
    }

    /**
     * Counts through divisors from coarse to fine: 10^exp, 5·10^(exp-1) and 2·10^(exp-1), for exp
     * from exponent down to 1. It returns the position of the first divisor that divides value
     * exactly, or -1 if none does. Example: for value 300000 and exponent 6, 1000000, 500000 and
     * 200000 fail, then 100000 divides it, giving 3.
     */
    private fun findStepIndex(value: Double, exponent: Int): Int {
        var index = 0
        var exp = exponent
        while (exp > 0) {
            for (factor in gridDivisors) {
                if (value % (10.0.pow(exp - 1) * factor) == 0.0) return index
                index++
            }
            exp--
        }
        return -1
    }

    /**
     * Scales that position to roughly 0 to 3 for drawMarker: index 3 with groupCount 9 gives 3 / 9
     * × 3 = 1, and groupCount 0 always gives 0.
     */
    private fun labelStep(value: Double, exponent: Int, groupCount: Int): Int {
        if (groupCount == 0) return 0
        var index = findStepIndex(value, exponent).toFloat()
        index /= groupCount
        index *= 3
        return index.roundToInt()
    }

    /**
     * Counts three divisor positions per decade between value and step, matching findStepIndex;
     * decade exponents 6 and 3 give 9.
     */
    private fun zoneSpan(zoneValue: Double, step: Double): Int {
        val zoneExponent = GridMath.decadeExponent(zoneValue)
        val stepExponent = GridMath.decadeExponent(step)
        return zoneExponent * 3 - stepExponent * 3
    }

    /**
     * Measures how many easting metres deltaPx covers. Two points deltaPx apart on a horizontal
     * line through the view center are rotated with the map and converted to UTM. Their easting
     * difference then goes through niceStep. Needs viewBounds and utmTmp set by drawContent first.
     */
    private fun horizontalSpacing(mapView: MapView, deltaPx: Float): Double {
        val half = deltaPx / 2f
        val cx = viewBounds.centerX()
        val cy = viewBounds.centerY()
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, cx, cy)

        tmpPtA[0] = cx - half
        tmpPtA[1] = cy
        rotationMatrix.mapPoints(tmpPtA)
        mapView.screenToMap(tmpPtA[0], tmpPtA[1], tmpGeoPoint)
        utmA.copyFrom(utmTmp)
        projection.toUtmChecked(tmpGeoPoint, utmA, true)

        tmpPtB[0] = half + cx
        tmpPtB[1] = cy
        rotationMatrix.mapPoints(tmpPtB)
        mapView.screenToMap(tmpPtB[0], tmpPtB[1], tmpGeoPoint)
        utmB.copyFrom(utmTmp)
        projection.toUtmChecked(tmpGeoPoint, utmB, true)

        val value = abs(utmA.easting - utmB.easting)
        return niceStep(value)
    }

    /**
     * Same as horizontalSpacing along a vertical line through the center, returning a northing
     * step; afterwards utmA holds the sample taken at cy minus half.
     */
    private fun verticalSpacing(mapView: MapView, deltaPx: Float): Double {
        val half = deltaPx / 2f
        val cx = viewBounds.centerX()
        val cy = viewBounds.centerY()
        val bottomY = half + cy
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, cx, cy)

        tmpPtA[0] = cx
        tmpPtA[1] = cy - half
        rotationMatrix.mapPoints(tmpPtA)
        mapView.screenToMap(tmpPtA[0], tmpPtA[1], tmpGeoPoint)
        utmA.copyFrom(utmTmp)
        projection.toUtmChecked(tmpGeoPoint, utmA, true)

        tmpPtB[0] = cx
        tmpPtB[1] = bottomY
        rotationMatrix.mapPoints(tmpPtB)
        mapView.screenToMap(tmpPtB[0], tmpPtB[1], tmpGeoPoint)
        utmB.copyFrom(utmTmp)
        projection.toUtmChecked(tmpGeoPoint, utmB, true)

        val value = abs(utmA.northing - utmB.northing)
        return niceStep(value)
    }

    /**
     * Returns the first of 1, 2 or 5 × 10^exponent that exceeds value, with the exponent raised
     * once when value/10^exponent ≥ 5 (&& binds tighter than ||). If decadeExponent gives 2 for
     * 730, then 7.3 ≥ 5 raises it to 3, and the result is 1000. The fallback is 1.0, so the result
     * is never below 1.0.
     */
    private fun niceStep(value: Double): Double {
        var exponent = max(0, GridMath.decadeExponent(value))
        if (exponent == 0 && value >= 5.0 || value / 10.0.pow(exponent) >= 5.0)
            exponent++

        for (factor in scaleSteps) {
            val step = 10.0.pow(exponent) * factor
            if (value / step < 1.0) {
                return step
            }
        }
        return 1.0
    }

    /**
     * True for an exact multiple of 100000 m: 400000.0 qualifies, 450000.0 does not.
     */
    private fun isRoundHundredKm(value: Double) = value % 100000 == 0.0

    // western edge of the given 1-based UTM zone in degrees
    private fun zoneLongitude(zone: Int) = (zone - 1) * 6 - 180.0

    /**
     * Draws the zone lines and, depending on the zoom level, the zone labels or the grid points with their labels.
     */
    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {

        // tmpGeoPoint now holds the map center; it is converted to UTM inside the try before being
        // reused for the corners.
        mapView.getMapCenter(tmpGeoPoint)
        val centerX = tmpGeoPoint.longitude
        val centerY = tmpGeoPoint.latitude
        mapView.getVisibleBox(viewBoundsLatLon)
        val viewNORTH = viewBoundsLatLon.north
        val viewSOUTH = viewBoundsLatLon.south
        val viewWEST = viewBoundsLatLon.west
        val viewEAST = viewBoundsLatLon.east
        val zoom = mapView.zoomLevel

        // Zone lines are drawn at every zoom and before any labels, so labels paint over them.
        drawGridLines(c, mapView, viewNORTH, viewSOUTH, viewWEST, viewEAST)

        // band/zone labels (zoom levels 4 and 5)
        if (4 <= zoom && zoom < 6) {
            drawZoneLabels(c, mapView, viewNORTH, viewSOUTH, viewWEST, viewEAST)
        }
        // Computed every frame, though only the zoom 6 and up branch reads utmBounds.
        projection.toUtmBounds(centerX, centerY, utmBounds)
        if (zoom >= 6) {
            // Per-frame state is cleared first; a key left over from the last frame would keep
            // containsKey true and block this frame's entry.
            lonEntries.clear()
            latEntries.clear()
            entryPool.reset()
            zoneCache.clear()

            val rotation = mapView.mapRotation

            mapView.getViewBounds(viewRect)
            viewBounds.set(viewRect)

            // Any IllegalArgumentException thrown below is logged and ends the grid for this
            // frame; the zone lines already drawn stay.
            try {
                // we can't know before transformation for which direction the min/max value is used from the given points, so we check all four
                projection.toUtm(tmpGeoPoint, utmA)
                // utmTmp keeps the center's UTM result for the spacing helpers to start from.
                utmTmp.copyFrom(utmA)
                gridBounds.setFrom(viewBoundsLatLon)
                // The grid covers the visible box, extended by utmBounds when the two overlap.
                gridBounds.mergeIfOverlaps(utmBounds)

                projection.toUtmChecked(gridBounds.getNorthWestPoint(tmpGeoPoint), utmA, true)
                var eastMin = utmA.easting
                var eastMax = utmA.easting
                var northMin = utmA.northing
                var northMax = utmA.northing

                projection.toUtmChecked(gridBounds.getSouthWestPoint(tmpGeoPoint), utmA, true)
                eastMin = min(eastMin, utmA.easting)
                eastMax = max(eastMax, utmA.easting)
                northMin = min(northMin, utmA.northing)
                northMax = max(northMax, utmA.northing)

                projection.toUtmChecked(gridBounds.getNorthEasPoint(tmpGeoPoint), utmA, true)
                eastMin = min(eastMin, utmA.easting)
                eastMax = max(eastMax, utmA.easting)
                northMin = min(northMin, utmA.northing)
                northMax = max(northMax, utmA.northing)

                projection.toUtmChecked(gridBounds.getSouthEastPoint(tmpGeoPoint), utmA, true)
                eastMin = min(eastMin, utmA.easting)
                eastMax = max(eastMax, utmA.easting)
                northMin = min(northMin, utmA.northing)
                northMax = max(northMax, utmA.northing)

                // hStep is the easting metres that gridSpacingPx covers horizontally, and vStep
                // the northing metres it covers vertically.
                val hStep = horizontalSpacing(mapView, gridSpacingPx)
                val vStep = verticalSpacing(mapView, gridSpacingPx)

                // Eastings are snapped to multiples of vStep and northings to multiples of hStep,
                // the same steps the loops below advance by.
                val horizontalMin = GridMath.roundDownTo(eastMin, vStep)
                val horizontalMax = GridMath.roundUpTo(eastMax, vStep)
                val verticalMin = GridMath.roundDownTo(northMin, hStep)
                val verticalMax = GridMath.roundUpTo(northMax, hStep)

                // Exponents and step counts for labelStep; the easting count uses eastMax and the
                // northing count the larger of verticalMin and verticalMax.
                val horizontalExponent = GridMath.decadeExponent(eastMax)
                val horizontalStepCount = zoneSpan(eastMax, vStep)
                val verticalExponent = GridMath.decadeExponent(northMax)
                val verticalStepCount = zoneSpan(max(verticalMin, verticalMax), hStep)

                // Outer loop over easting columns; each column's label step is computed once.
                var h = horizontalMin
                while (h < horizontalMax) {
                    val eastingIndex = labelStep(h, horizontalExponent, horizontalStepCount)
                    val east100km = isRoundHundredKm(h)
                    var v = verticalMin
                    while (v < verticalMax) {
                        // Only easting and northing are set; anything else utmA holds stays from
                        // its last conversion in verticalSpacing.
                        utmA.easting = h
                        utmA.northing = v

                        projection.toLatLon(utmA, tmpLatLon)
                        // A point is drawn only if it lies inside gridBounds and its screen
                        // position lies inside the view.
                        if (gridBounds.containsPoint(tmpLatLon)) {
                            mapView.geoToScreen(tmpLatLon, startPoint, true)
                            if (viewBounds.contains(startPoint.x, startPoint.y)) {
                                val northingIndex =
                                    zoneCache.getOrPut(v) { labelStep(v, verticalExponent, verticalStepCount) }

                                // A larger index means a finer value, so the finer of the two axes
                                // decides the dot; eastingIndex 0 with northingIndex 2 gives step
                                // 2.
                                val gradationStep = max(eastingIndex, northingIndex)

                                when {
                                    // Points on 100 km lines in both axes with step 0 get the icon
                                    // instead of a dot.
                                    east100km && isRoundHundredKm(v) && gradationStep == 0 -> {
                                        iconDrawer.drawIcon(c, startPoint, circleRadii[0], rotation, getPaint(0))
                                    }

                                    else -> {
                                        drawMarker(c, startPoint, gradationStep)
                                    }
                                }

                                // Only the first visible point per key is kept. Eastings run in
                                // the outer loop and northings rise inside it. So latEntries[v]
                                // comes from the smallest visible easting, and lonEntries[h] from
                                // that column's lowest visible northing.
                                if (!lonEntries.containsKey(h)) {
                                    lonEntries[h] = entryPool.get()?.apply { update(utmA, latLonBuf, startPoint) }
                                }
                                if (!latEntries.containsKey(v)) {
                                    latEntries[v] = entryPool.get()?.apply { update(utmA, latLonBuf, startPoint) }
                                }
                            }
                        }
                        // niceStep never returns less than 1.0, so both loops always advance.
                        v += hStep
                    }
                    h += vStep
                }

                ///// LABELS /////

                // horizontal labels
                val shift = abs(sin(rotation * 2f * (PI / 180.0))).toFloat()
                // For example, baseWidth 4 at 45° adds 12 px to iconRadius.
                val eastingOffset = iconRadius + baseWidth * 3f * shift

                // A coarser step from the wider highlightWidth span; as with hStep, this
                // horizontal measure steps northings. With hStep 1000 and zoomedHStep 2000, every
                // second northing line can find an entry.
                val zoomedHStep = horizontalSpacing(mapView, highlightWidth)
                // Rounded inward, so only northings within northMin to northMax are tried.
                var zoomedH = GridMath.roundUpTo(northMin, zoomedHStep)
                val lastZoomedH = GridMath.roundDownTo(northMax, zoomedHStep)
                var lastLabelY = Float.MAX_VALUE

                // Northing labels: each stored first point is moved one easting step lower and the
                // label is drawn there. This changes the pooled entry's utmCoord, and the maps are
                // cleared at the next frame.
                while (zoomedH <= lastZoomedH) {
                    val entry = latEntries[zoomedH]
                    if (entry != null) {
                        val utmA = entry.utmCoord
                        utmA.easting -= abs(vStep)
                        projection.toLatLon(entry.utmCoord, tmpLatLon)
                        mapView.projectPoint(entry.latLon.latitude, entry.latLon.longitude, startPoint, true)
                        mapView.projectPoint(tmpLatLon.lat, tmpLatLon.lon, endPoint, true)

                        eastingLabel.position(eastingOffset)
                        eastingLabel.text = labelFormat.format(zoomedH)
                        eastingLabel.draw(c, endPoint.x, endPoint.y, mapView.mapRotation)
                        lastLabelY = min(lastLabelY, endPoint.y)
                    }
                    zoomedH += zoomedHStep
                }

                // vertical labels
                val northingOffset = labelInset + shift * (3f * baseWidth)
                // Mirrors the northing pass: each column's stored first point is moved one hStep
                // lower in northing and labelled with its easting.
                val zoomedVStep = verticalSpacing(mapView, highlightWidth)
                var horizontalCursor = GridMath.roundUpTo(eastMin, zoomedVStep)
                val horizontalEnd = GridMath.roundDownTo(eastMax, zoomedVStep)
                while (horizontalCursor <= horizontalEnd) {
                    val zoomedEntry = lonEntries[horizontalCursor]
                    if (zoomedEntry != null) {
                        val utmA = zoomedEntry.utmCoord
                        utmA.northing -= abs(hStep)
                        projection.toLatLon(zoomedEntry.utmCoord, tmpLatLon)
                        mapView.projectPoint(zoomedEntry.latLon.latitude, zoomedEntry.latLon.longitude, startPoint, true)
                        mapView.projectPoint(tmpLatLon.lat, tmpLatLon.lon, endPoint, true)

                        northingLabel.position(northingOffset)
                        northingLabel.text = labelFormat.format(horizontalCursor)
                        northingLabel.draw(c, endPoint.x, endPoint.y, mapView.mapRotation)
                    }
                    horizontalCursor += zoomedVStep
                }

                // zone label at the north-west corner, kept inside the view
                zoneLabel.text = utmA.zoneLabel()
                mapView.projectPoint(gridBounds.north, gridBounds.west, startPoint, true)

                // mapView must also be a View, and a ClassCastException here is not caught below.
                // With width 1080 and edgeInset 16, x is kept between minLeft and 1064.
                startPoint.x = min((mapView as View).width - edgeInset, max(minLeft, startPoint.x))
                startPoint.y = min((mapView as View).height - edgeInset, max(minTop, startPoint.y))

                zoneLabel.draw(
                    c,
                    startPoint.x,
                    startPoint.y
                )
            } catch (e: IllegalArgumentException) {
                ErrorLog.logException(e)
            }
        }
    }
}
