package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.res.AppRes
import app.util.UnitFormatter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.OutlinedTextPainter
import geo.GeoPoint

/**
 * Draw a scale bar on a MapView.
 */
class ScaleBarOverlay(
    ctx: Context,
    private val targetLength: Int,
    /**
     * The x coordinate to start painting the scale at.
     */
    private val startX: Float,
    bottomOffset: Float,
    strokeWidth: Float,
    private val alignment: Int
) : MapOverlay() {

    private var scaleCache: ScaleBar? = null

    /** How far above the bottom of the map to draw the scale.  */
    private var bottomOffset: Float = bottomOffset

    val defaultBottomOffset = bottomOffset

    /**
     * The paint used for the bar and its ticks.
     */
    private val linePaint: Paint

    /**
     * The active label.
     */
    private var label: String

    /**
     * Draw an outlined text with a text color and a stroke color.
     */
    private val labelDrawer: OutlinedTextPainter

    private var lastZoom = -1
    private var lastCenter = -180.0
    private var unitSystem = 0
    private var lastScale = 0f

    /**
     * the length of the bar.
     */
    private var lengthPx: Int = 0

    /**
     * The width of the bar in pixels.
     */
    private var barWidthPx: Int = 0

    /**
     * The offset to draw the label.
     */
    private var labelOffset: Int = 0

    /** Offset from top where the bar has to be painted. */
    private var barY = 0f

    /** the MapView last seen when drawing. */
    private var lastMapView: MapView? = null

    private val appContext = ctx.applicationContext
    private val center = GeoPoint(0.0, 0.0)

    private val tickHalfLength: Float

    init {
        linePaint = Paint()
        linePaint.color = Color.BLACK
        linePaint.strokeWidth = strokeWidth
        linePaint.isAntiAlias = true
        linePaint.textAlign = Paint.Align.CENTER
        label = ""

        labelDrawer = OutlinedTextPainter(ctx)
        labelDrawer.setTextColor(Color.BLACK)
        labelDrawer.setStrokeColor(Color.LTGRAY)
        labelDrawer.setTextSize(ctx.resources.getDimension(AppRes.DimenRes.labelTextSize))

        val r = ctx.resources
        val shadowRadius = r.getDimension(AppRes.DimenRes.strokeThin)
        linePaint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, Color.WHITE)

        tickHalfLength = r.getDimension(AppRes.DimenRes.strokeWide)
    }

    private fun drawLeftScale(canvas: Canvas, y: Float) {
        val x0 = startX
        val x1 = startX + barWidthPx
        canvas.drawLine(x0, y, x1, y, linePaint)
        canvas.drawLine(x0, y - tickHalfLength, x0, y + tickHalfLength, linePaint)
        canvas.drawLine(x1, y - tickHalfLength, x1, y + tickHalfLength, linePaint)
        labelDrawer.drawText(canvas, label, x0 + labelOffset, y - tickHalfLength)
    }

    private fun drawRightScale(canvas: Canvas, y: Float, mapWidth: Float) {
        val x0 = mapWidth - (startX + barWidthPx)
        val x1 = x0 + barWidthPx
        canvas.drawLine(x0, y, x1, y, linePaint)
        canvas.drawLine(x0, y - tickHalfLength, x0, y + tickHalfLength, linePaint)
        canvas.drawLine(x1, y - tickHalfLength, x1, y + tickHalfLength, linePaint)
        labelDrawer.drawText(canvas, label, x0 + labelOffset, y - tickHalfLength)
    }

    private fun formatterFor(mapView: MapView, unitType: Int): ScaleBar {
        val metersPerPixel = mapView.metersPerPixel
        return when (unitType) {
            // 2 = miles
            2 -> cachedFormatter(metersPerPixel, ScaleBar.DistanceUnit.Miles)
            else -> cachedFormatter(metersPerPixel, ScaleBar.DistanceUnit.Meters)
        }
    }

    private fun cachedFormatter(
        metersPerPixel: Double,
        distanceUnit: ScaleBar.DistanceUnit
    ): ScaleBar {
        scaleCache?.also { return it.update(metersPerPixel, distanceUnit) }
        return ScaleBar(metersPerPixel, distanceUnit).also { scaleCache = it }
    }

    override fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        val zoom = mapView.zoomLevel
        mapView.getMapCenter(center)
        val view = mapView as View
        val centerLatitude = center.latitude
        val scale = mapView.baseScale * mapView.overZoomFactor
        val unitTyp = UnitFormatter.speedUnitType

        if (mapView.needsScaleUpdate()
            || (zoom != lastZoom)
            || (Math.abs(centerLatitude - lastCenter) > 0.1)
            || scale != lastScale
            || unitTyp != unitSystem) {
            val f = formatterFor(mapView, unitTyp)
            lengthPx = f.scaleLength(targetLength)
            barWidthPx = (lengthPx / f.distance).toInt()
            labelOffset = barWidthPx shr 1
            label = f.format(appContext, lengthPx)
            lastZoom = zoom
            lastCenter = centerLatitude
            lastScale = scale
            unitSystem = unitTyp
            barY = view.bottom - bottomOffset
            lastMapView = mapView
        }

        when (alignment) {
            // 1 = right aligned
            1 -> drawRightScale(canvas, barY, view.width.toFloat())
            else -> drawLeftScale(canvas, barY)
        }
    }

    fun reset() {
        lastZoom = -1
        lastCenter = -180.0
        unitSystem = 0
        lastScale = 0f
    }

    /**
     * Set the bottom offset. If actually set and a valid MapView was
     * seen, update the y coordinate for the horizontal base line.
     *
     * @param offset The offset value to use.
     * @return Return 'true' if internal state was updated, 'false' if not updated.
     */
    fun setBottomOffset(offset: Float): Boolean = when {
        bottomOffset == offset -> false
        else -> {
            bottomOffset = offset
            lastMapView?.also { barY = (it as View).bottom - offset }
            true
        }
    }

    companion object
}
