package projection

import geo.GeoPoint
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp

/**
 * Inverse spherical Mercator (EPSG:3857): turns easting/northing in metres into latitude and longitude.
 */
class Projector {

    fun project(x: Double, y: Double, reuseGP: GeoPoint) {
        val lon = x / EARTH_RADIUS * 180.0 / PI
        val lat = (2.0 * atan(exp(y / EARTH_RADIUS)) - PI / 2.0) * 180.0 / PI
        reuseGP.setLatLon(lat, lon)
    }

    private companion object {
        const val EARTH_RADIUS = 6378137.0
    }
}
