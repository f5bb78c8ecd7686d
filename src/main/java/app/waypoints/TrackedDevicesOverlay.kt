/*
 * Map overlay for tracked devices. Construction prepares a semi-transparent fill paint, a
 * coordinate formatter, a clock-time format and the overlay's z-index. Each draw reads the visible
 * box into a reused rectangle and then walks the device list.
 */
package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.overlay.MapOverlay
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.MapView
import geo.BoundingBox
import geo.GeoPoint
import geo.PointF2
import java.text.SimpleDateFormat
import res.Colors

/**
 * Overlay for tracked devices.
 *
 * @param ctx The context.
 */
class TrackedDevicesOverlay(ctx: Context) : MapOverlay() {

    private val appContext = ctx.applicationContext

    private val labelPadding = ctx.resources.getDimension(DimenRes.trackedDevicePadding)

    private val devices = ArrayList<Any>()

    /**
     * Temp. storage to avoid object creation in the onscreen draw-cycle.
     */
    private val tmpLatLon = GeoPoint()
    private val tmpPoint = PointF2()
    private val tmpRect = BoundingBox()

    private val deviceCache = HashMap<Any, Any>()

    private val formatter = CoordFormatter.createFormatter(appContext)
    /**
     * Times are formatted as hours, minutes and seconds on a 24-hour clock, in the locale of the
     * current resource configuration.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", ctx.resources.configuration.locale)

    private val paint: Paint

    init {
        this.paint = Paint().also {
            it.isAntiAlias = true
            it.style = Paint.Style.FILL_AND_STROKE
            it.color = ContextCompat.getColor(ctx, Colors.trackedDevice)
            // Alpha 204 of 255 keeps the fill partly see-through over the map.
            it.alpha = 204
        }

        zIndex = 301
    }

    /** The map overlay manager passes the label text size; labels use the padding above. */
    constructor(ctx: Context, textSize: Float) : this(ctx)

    /** Drops the devices and their cached entries. */
    fun release() {
        devices.clear()
        deviceCache.clear()
    }

    override fun getLabel(ctx: Context) = "Tracked Devices"

    override fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        // The visible box is filled into the reused rectangle once per frame, before the device
        // loop.
        mapView.getVisibleBox(tmpRect)

        for (device in devices) {
            // no devices are ever added to the list
        }
    }

}
