package util

import app.util.DistanceCalculator
import geo.GeoPoint
import geo.GeoPoint2

/** Geodetic formulas used by the profile views. */
object GeoFormulas {

    /** Computes points at a distance and bearing from a start point (WGS84, via [DistanceCalculator]). */
    class DestinationCalculator {
        private val calculator = DistanceCalculator()

        /**
         * Sets [result] to the point [distance] meters away from [start] in direction [bearing] (degrees).
         * @return [result].
         */
        fun destinationFrom(start: GeoPoint2, distance: Double, bearing: Double, result: GeoPoint): GeoPoint =
            calculator.computeDestination(start.latitude, start.longitude, distance, bearing, result)
    }
}
