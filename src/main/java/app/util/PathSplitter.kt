/*
 * Inserts extra points into a polyline so that no two consecutive points are farther apart than a
 * given maximum length. splitPath walks each consecutive pair, and splitSegment recursively
 * bisects any pair that is too long, using findMidpoint to place a point halfway along the bearing
 * from start to end.
 */
package app.util

import geo.GeoPoint
import geo.GeoPoint2

/**
 * Divides a path into segments where the length of each segment is less or equal to the given max length.
 */
class PathSplitter {

    private val helper = DistanceCalculator2.HaversineDistance()
    private val distance = DistanceCalculator()

    /**
     * Returns only the inserted interior points, never the endpoints, ordered from start to end;
     * e.g. 250 m with max 100 m gives 125, then 62.5 and 187.5, whose halves stop splitting.
     */
    private fun splitSegment(start: GeoPoint2, end: GeoPoint2, maxLength: Double): MutableList<GeoPoint> {
        val distance = this.distance.distance(start, end)
        val list = mutableListOf<GeoPoint>()
        if (distance > maxLength) {
            val midpoint = findMidpoint(start, end)
            list.add(midpoint)
            val someLeft = splitSegment(start, midpoint, maxLength)
            // Left-half points go in front of this midpoint so the list stays in path order.
            if (someLeft.isNotEmpty()) { // insert splits in the correct order.
                list.addAll(0, someLeft)
            }
            val someRight = splitSegment(midpoint, end, maxLength)
            if (someRight.isNotEmpty()) {
                list.addAll(someRight)
            }
        }
        return list
    }

    private fun splitPathSegments(points: List<GeoPoint2>, maxLength: Double): List<GeoPoint2> {
        val list = mutableListOf<GeoPoint2>()
        var prevPoint: GeoPoint2? = null
        for (point in points) {
            if (prevPoint != null) {
                val splits = splitSegment(prevPoint, point, maxLength)
                if (splits.isNotEmpty()) {
                    list.addAll(splits)
                }
                list.add(point)
            }
            else {
                list.add(point)
            }
            prevPoint = point
        }
        return list
    }

    fun findMidpoint(start: GeoPoint2, end: GeoPoint2): GeoPoint {
        val bearing =  distance.bearing(start, end)
        val distance = this.distance.distance(start, end)

        val pos = GeoPoint()
        helper.destinationFrom(start, distance  / 2.0, bearing, pos)

        return pos
    }

    fun splitPath(path: List<GeoPoint2>, maxLength: Double) : List<GeoPoint2> {
        return splitPathSegments(path, maxLength)
    }
}
