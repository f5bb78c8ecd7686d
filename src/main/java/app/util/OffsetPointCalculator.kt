package app.util

import geo.GeoLine
import geo.GeoPoint
import geo.IGeoPoint2

class OffsetPointCalculator {
    private val calc = DistanceCalculator2.VincentyDistance()

    /**
     * Calculate a pair of points, each offset from the given point by half the width,
     * one in the direction of the bearing and one in the opposite direction.
     *
     * @param point    point to calculate offset points from
     * @param width    distance between the points
     * @param bearing  direction from the given point to the first new point
     * @return line between the two new points
     */
    fun offsetPair(point: IGeoPoint2, width: Double, bearing: Double): GeoLine {
        val p1 = GeoPoint()
        val p2 = GeoPoint()

        val halfWidth = width / 2
        calc.destinationFrom(point, halfWidth, bearing, p1)
        calc.destinationFrom(point, halfWidth, bearing + 180, p2)

        return GeoLine(p1, p2)
    }

    /**
     * Calculate a pair of points offset from a junction, perpendicular to the adjacent segments
     * @param previous the point before the junction, or null
     * @param current the junction that the new points will be offset from
     * @param next the point after the junction, or null
     * @param width the desired gap between the offset points.
     * @return a pair of offset points, or null if there is neither a previous nor a next point
     */
    fun offsetAtJunction(
        previous: IGeoPoint2?,
        current: IGeoPoint2,
        next: IGeoPoint2?,
        width: Double
    ): GeoLine? {
        if (previous == null) {
            if (next == null) return null

            val bearing = calc.solveInverseOf(current, next).initialBearing
            return offsetPair(current, width, bearing + 90)
        }

        if (next == null) {
            val bearing = calc.solveInverseOf(previous, current).initialBearing
            return offsetPair(current, width, bearing + 90)
        }

        val prevRes = calc.solveInverseOf(previous, current)
        val nextRes = calc.solveInverseOf(current, next)
        val turn = ((nextRes.initialBearing - prevRes.finalBearing) % 360.0 + 540.0) % 360.0 - 180.0
        val bisectingBearing = prevRes.finalBearing + turn / 2.0
        return offsetPair(current, width, 90 + bisectingBearing)
    }

    /**
     * Calculate the point that lies the given distance beyond the end of a line segment,
     * continuing in the final bearing of the segment.
     *
     * @param startPoint        start of line segment
     * @param endPoint          end of line segment
     * @param distanceFromLine  distance between the end of the segment and the offset point
     */
    fun offsetFromSegment(startPoint: IGeoPoint2, endPoint: IGeoPoint2, distanceFromLine: Double): GeoPoint {
        val res = calc.solveInverseOf(startPoint, endPoint)
        val offsetPoint = GeoPoint()
        calc.destinationFrom(endPoint, distanceFromLine, res.finalBearing, offsetPoint)

        return offsetPoint
    }
}
