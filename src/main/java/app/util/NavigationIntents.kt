package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import geo.GeoPoint2

/**
 * An extension to open this [GeoPoint2] in a 3rd party Geo App.
 *
 * @param ctx The calling [Context].
 */
fun GeoPoint2.openInGeoApp(ctx: Context) {
    try {
        val uri = Uri.parse("geo:${coordinatesString()}")
        val i = Intent(Intent.ACTION_VIEW, uri)
        ctx.startActivity(i)
    } catch (e: Exception) {
        LogUtil.logExceptionWithTag(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Create the 'lat,lon' string from the geo point.
 *
 * @return The latitude and longitude formatted as precise values.
 */
private fun GeoPoint2.coordinatesString(): String {
    val geo = GeoUtils.geometry
    return "${geo.formatPrecise(latitude)},${geo.formatPrecise(longitude)}"
}

/**
 * Open this [GeoPoint2] in Google Maps Navigation or other compatible navigation app.
 *
 * @param ctx The [Context] to use.
 */
fun GeoPoint2.openInGoogleNavigation(ctx: Context) {
    try {
        val gmmIntentUri = Uri.parse("google.navigation:q=${coordinatesString()}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        ctx.startActivity(mapIntent)
    } catch (e: Exception) {
        LogUtil.logExceptionWithTag(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Open Google Street View for this [GeoPoint2].
 *
 * @param ctx The [Context] to use.
 */
fun GeoPoint2.openInStreetView(ctx: Context) {
    try {
        val uri = Uri.parse("google.streetview:cbll=${coordinatesString()}")
        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
        mapIntent.setPackage("com.google.android.apps.maps")
        ctx.startActivity(mapIntent)
    } catch (e: Exception) {
        LogUtil.logExceptionWithTag(e)
        Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
