package util

import android.location.Location
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/**
 * Formats a location as latitude and longitude in decimal degrees with hemisphere letters
 * (e.g. "33.86882° S 151.20929° E"), parts joined by the separator.
 */
class LocationTextFormatter {

    private var separator = ", "

    private val degrees = DecimalFormat("0.00000", DecimalFormatSymbols(Locale.US))

    fun setSeparator(sep: String) {
        separator = sep
    }

    fun format(location: Location): String = format(location.latitude, location.longitude)

    fun format(latitude: Double, longitude: Double): String {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "invalid coordinate $latitude, $longitude" }
        val lat = degrees.format(abs(latitude)) + "° " + (if (latitude < 0) 'S' else 'N')
        val lon = degrees.format(abs(longitude)) + "° " + (if (longitude < 0) 'W' else 'E')
        return lat + separator + lon
    }
}
