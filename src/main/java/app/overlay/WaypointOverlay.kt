package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import com.miberen.mapapp.MapView
import com.miberen.mapapp.WaypointIcons
import geo.GeoPoint
import geo.PointF2

/**
 * Draw a marker on a map view.
 *
 * @param ctx The context for resources.
 */
class WaypointOverlay(ctx: Context) : MapOverlay() {

    private var markerScale = 1f
    private val markerPoint = PointF2()
    private val markerIcon = WaypointIcons(ctx).getIcon(WaypointIcons.WaypointType.WAYPOINT_ORANGE)!!
    private var markedLocation: GeoPoint? = null

    /**
     * Draws the marker at the marked location.
     */
    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val markedLocation = markedLocation ?: return

        mapView.geoToScreen(markedLocation, markerPoint)
        markerIcon.drawAt(canvas, markerPoint, markerScale, true)
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        val locKey = joinKey(key, "markedLoc")
        if (savedInstanceState.containsKey(locKey)) {
            markedLocation = savedInstanceState.getParcelable(locKey)
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
       val loc = markedLocation ?: return
        outState.putParcelable(joinKey(key, "markedLoc"), loc)
    }

    /**
     * Sets the scale the marker icon is drawn with.
     */
    fun setScale(scale: Float) {
        markerScale = scale
    }

    /**
     * @param markedLocation The location for the marker.
     */
    fun setMarkedLocation(markedLocation: GeoPoint?) {
        this.markedLocation = markedLocation
    }

    companion object {

    }

}
