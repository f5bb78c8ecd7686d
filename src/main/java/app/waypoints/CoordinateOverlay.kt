/*
 * Draws the map center as text: each draw reads the current center into a reused point, formats it
 * as latitude and longitude, and hands the string to the inherited attribution drawing.
 */
package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.overlay.AttributionOverlay
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.MapView
import geo.GeoPoint

/**
 * A textual center coordinate overlay.
 *
 * @param ctx The context.
 */
class CoordinateOverlay(ctx: Context) : AttributionOverlay(ctx) {

    private val location = GeoPoint()
    private val formatter = CoordFormatter.createFormatterFor(ctx, "pref_def_coords_latlon", "epsg:4326")

    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {

        mapView.getMapCenter(location)

        // Setting the text before the super call makes each frame show the center read in this
        // same pass.
        setAttribution(formatter.format(location.latitude, location.longitude))

        super.drawContent(canvas, mapView, drawTarget, matrix)
    }
}
