/*
 * Collects points in insertion order while growing a BoundingBox. The first point sets a zero-size
 * box at itself, and later points extend it.
 */
package geo

@Suppress("unused")
class Track2 {

    private var started = false
    private val points = ArrayList<GeoPoint>()
    private val bounds = BoundingBox()

    fun addCoordinate(lat: Double, lon: Double) {
        addPoint(GeoPoint(lat, lon))
    }

    fun addPoint(point: GeoPoint) {
        points.add(point)

        val lat = point.latitude
        val lon = point.longitude

        if (!started) {
            bounds.setBounds(lat, lon, lat, lon)
            started = true
        } else {
            bounds.extendTo(lat, lon)
        }
    }

    fun getBounds() = bounds

    /**
     * Returns the live list; adding to it directly skips the bounds update.
     */
    fun getPoints() = points
}
