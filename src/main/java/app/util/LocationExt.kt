/*
 * Extensions converting between Location and GeoPoint; only latitude and longitude are copied,
 * plus a "name" tag when the label is not blank.
 */
package app.util

import android.location.Location
import geo.GeoPoint

fun GeoPoint.setFromLocation(loc: Location) {
    setLatLon(loc.latitude, loc.longitude)
}

fun Location.toGeoPoint(label: String?): GeoPoint {
    val gp = GeoPoint(this.latitude, this.longitude)
    if (!label.isNullOrBlank()) gp.putTag("name", label)
    return gp
}
