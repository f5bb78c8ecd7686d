package app.gpx

/**
 * A coordinate read from a file: latitude, longitude (degrees) and altitude (m).
 */
class LatLonAlt(var latitude: Double = 0.0, var longitude: Double = 0.0, var altitude: Double = 0.0)
