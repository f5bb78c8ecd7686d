package geo

/**
 * A geographic point: latitude/longitude in degrees (WGS84), altitude in meters and a time stamp.
 * Implemented by [GeoPoint], [Waypoint], [TrackPoint] and route points.
 */
interface GeoPoint2 {

    val latitude: Double

    val longitude: Double

    /** Altitude in meters, meaningful when [hasAltitude]. */
    val altitude: Float

    val hasAltitude: Boolean
        get() = false

    /** [altitude] as a double. */
    val elevation: Double
        get() = altitude.toDouble()

    /** Time stamp in milliseconds since the epoch, 0 if unknown. */
    val time: Long
        get() = 0L

    val isValid: Boolean
        get() = true

    fun hasAltitude(): Boolean = hasAltitude

    val hasTime: Boolean
        get() = time != 0L

    fun hasTime(): Boolean = hasTime
}
