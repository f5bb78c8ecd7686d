/*
 * Models a segment between two GeoPoint objects held by reference. setCoordinates, setPoints and
 * setFromLine overwrite those point objects in place and recompute the private length through
 * GeoUtils.geometry.distanceBetween.
 */
package geo

import app.util.GeoUtils

@Suppress("unused", "MemberVisibilityCanBePrivate")
class GeoLine(p0: GeoPoint = GeoPoint(), p1: GeoPoint = GeoPoint()) {

    var start = p0
        private set
    var end = p1
        private set

    private var length = 0.0

    /**
     * Mutates the existing start and end objects rather than replacing them, so a caller still
     * holding the points given to the constructor sees them change.
     */
    fun setCoordinates(lat1: Double, lon1: Double, lat2: Double, lon2: Double): GeoLine {
        start.setLatLon(lat1, lon1)
        end.setLatLon(lat2, lon2)

        length = GeoUtils.geometry.distanceBetween(start, end)

        return this
    }

    fun setFromLine(other: GeoLine) = setPoints(other.start, other.end)

    fun setPoints(p0: GeoPoint, p1: GeoPoint) = setCoordinates(p0.latitude, p0.longitude, p1.latitude, p1.longitude)

    /**
     * Direction matters: a line from A to B is not equal to one from B to A, and only the latitude
     * and longitude of each end count.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GeoLine) return false

        if (start != other.start) return false
        if (end != other.end) return false

        return true
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        return result
    }

    override fun toString(): String {
        return "AGeoLine(p0=$start, p1=$end)"
    }
}
