package geo

import kotlin.math.sign

/**
 * Line with a start- and an end-point to run parting-line calculations against.
 */
class PartingLine(val p0: GeoPoint, val p1: GeoPoint) {

    constructor(geoLine: GeoLine) : this(geoLine.start, geoLine.end)

    var side = 0
        private set

    /**
     * When set, [hasCrossed] always reports a crossing.
     */
    private var pending = false

    /**
     * Compute the side.
     *
     * Uses a Cartesian plane with X = latitude and Y = longitude.
     *
     * @param startPointLat the start-point's latitude.
     * @param startPointLon the start-point's longitude.
     * @return 1 or -1 for the two sides of the line, 0 if the point is on the line
     */
    fun computeSide(startPointLat: Double, startPointLon: Double): Int {
        val factor = ((p1.longitude - p0.longitude) * (startPointLat - p0.latitude)) -
                ((p1.latitude - p0.latitude) * (startPointLon - p0.longitude))

        val side = sign(factor)

        return side.toInt()
    }

    /**
     * Update the side according the current position.
     *
     * Resets the [pending] flag to 'false'.
     *
     * @param startPointLat the start-point's latitude.
     * @param startPointLon the start-point's longitude.
     */
    fun updateSide(startPointLat: Double, startPointLon: Double) {
        pending = false
        side = computeSide(startPointLat, startPointLon)
    }

    /**
     * For convenience.
     *
     * @see updateSide
     */
    fun updateFromPoint(startPoint: GeoPoint2) {
        updateSide(startPoint.latitude, startPoint.longitude)
    }

    /**
     * Has the partingline been crossed
     *
     * @param lat the current point's latitude
     * @param lon the current point's longitude
     * @return true if the side differs from the current stored value. false if side is the same.
     *
     * @see pending
     */
    fun hasCrossed(lat: Double, lon: Double): Boolean {
        return if (pending) {
            true
        } else {
            computeSide(lat, lon) != side
        }
    }

    /**
     * Do a property-compare.
     *
     * @return true if the two points in [other] are the same (in the same order).
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PartingLine) return false

        if (p0 != other.p0) return false

        if (p1 != other.p1) return false

        return true
    }

    override fun hashCode(): Int {
        return (p0.hashCode()) * 31 + p1.hashCode()
    }

    override fun toString(): String {
        return "PartingLine(p0=$p0, p1=$p1)"
    }
}
