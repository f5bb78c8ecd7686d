package app.util

/**
 * Base of the coordinate text formats: turns a WGS84 latitude/longitude into the text of one format.
 */
open class Coordinate {

    /** The text of [lat]/[lon] in this format; by default decimal degrees "lat, lon". */
    open fun formatLatLon(lat: Double, lon: Double): String = "$lat, $lon"
}
