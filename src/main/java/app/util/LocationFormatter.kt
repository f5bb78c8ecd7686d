package app.util

import android.location.Location

/**
 * Formats a [Location] object as [String]
 */
abstract class LocationFormatter : Coordinate(), LocationProvider {

    open fun formatLocation(loc: Location): String {
        return formatLatLon(loc.latitude, loc.longitude)
    }
}
