/*
 * Locates a position relative to a NavRoute, searching only from the route's current index
 * onwards. findNearestPoint and findNearestRoutePoint pick route points by straight-line distance,
 * and the first of these also requires the position to be on the recorded side of the chosen
 * point's parting line. findSegmentWithin returns the first segment close enough to the position.
 * The Factory builds route points from raw geo points and accumulates each point's distance from
 * the start.
 */
package app.navigation

import android.location.Location
import app.util.DistanceCalculator
import app.util.DistanceCalculator2
import app.util.PolygonGeometry
import geo.GeoPoint
import geo.GeoPoint2

/**
 * Checks if a point is on a route polygon
 */
class PointOnRouteFinder {

    private val distanceCalculator = DistanceCalculator2.LocationDistance()
    private val segmentDistance = PolygonGeometry()
    /**
     * Reused by every findSegmentWithin call, so calls on one instance must not overlap.
     */
    private val scratchPoint = GeoPoint()

    /**
     * Takes the nearest point ahead and accepts it only if the position lies on that point's
     * parting-line side. Otherwise it tries the following point the same way. It returns null when
     * neither check passes, when a point has no parting line, or when there is no point ahead.
     */
    fun findNearestPoint(navigableRoute: NavRoute, lat: Double, lon: Double): RoutePoint? {
        val nearest = findNearestRoutePoint(navigableRoute, lat, lon)
        if(nearest == null) {
            return null
        }
        val partingLine = navigableRoute.partingLineAt(nearest)
        if(partingLine != null) {
            if(partingLine.side == partingLine.computeSide(lat, lon)) {
                return nearest
            }
        }
        // indexOf matches by coordinates (RoutePoint.equals), so a repeated coordinate resolves to
        // its first occurrence.
        val index = navigableRoute.points.indexOf(nearest)
        if(index != -1 && index < navigableRoute.points.size - 1) {
            val nextPoint = navigableRoute.points[index + 1]
            val nextPartingLine = navigableRoute.partingLineAt(nextPoint)
            if ((nextPartingLine != null && nextPartingLine.side == nextPartingLine.computeSide(lat, lon))) {
                return nextPoint
            }
        }
        return null
    }

    fun findNearestRoutePoint(navigableRoute: NavRoute, lat: Double, lon: Double): RoutePoint? {
        var nearestIntersection: RoutePoint? = null
        var nearestDistance = Double.MAX_VALUE
        val points = navigableRoute.points
        val currentPointIndex = navigableRoute.currentIndex
        // Starts after the current point, so the point being headed to is never returned. With no
        // current point (index -1 or lower), the scan starts at 0.
        val startIndex = Integer.max(0, currentPointIndex + 1)
        val endIndex = points.size

        for (i in startIndex..< endIndex) {
            val routePoint: RoutePoint = points[i]
            val distance = distanceCalculator.computeDistance(lat, lon, routePoint.latitude, routePoint.longitude)
            // The strict less-than keeps the earliest point when distances tie. The result is null
            // if no point lies after the current index.
            if (distance < nearestDistance) {
                nearestDistance = distance
                nearestIntersection = routePoint
            }
        }
        return nearestIntersection
    }

    /**
     * The default tolerance of 2.5 is in the units returned by PolygonGeometry.distanceToSegment.
     */
    fun findSegmentNear(navigableRoute: NavRoute, location: Location, maxDistance: Double = 2.5): PointOnRouteInfo? {
        return findSegmentWithin(navigableRoute, location.latitude, location.longitude, maxDistance)
    }

    /**
     * Returns the first segment in route order whose distance to the position is at most
     * maxDistance, not the closest one. The scan starts at the segment that begins at the current
     * index, and routes with fewer than two points yield null.
     */
    fun findSegmentWithin(navigableRoute: NavRoute, lat: Double, lon: Double, maxDistance: Double): PointOnRouteInfo? {
        scratchPoint.setLatLon(lat, lon)
        val points = navigableRoute.points
        val currentPointIndex = navigableRoute.currentIndex
        val startIndex = Integer.max(0, currentPointIndex)
        val endIndex = points.size - 1
        for(i in startIndex..<endIndex) {
            val startPoint = points[i]
            val endPoint = points[i + 1]
            val distance = segmentDistance.distanceToSegment(scratchPoint, startPoint, endPoint)
            if(distance <= maxDistance) {
                return PointOnRouteInfo(startPoint, endPoint, distance)
            }
        }
        return null
    }

    companion object Factory {

        /**
         * Walks the geo points in order and sums the gdb distances between neighbours into each
         * point's distanceFromStart; the first point stays at 0.0. Example: gaps of 100 and 50
         * give 0, 100 and 150, with a total of 150. An empty list returns an empty list and 0.0.
         * Indices are not set here.
         */
        fun buildRoute(geoPoints: List<GeoPoint2>, gdb: DistanceCalculator): Pair<ArrayList<RoutePoint>, Double> {
            val routePoints = ArrayList<RoutePoint>()
            var totalDistance = 0.0
            var previousPoint: RoutePoint? = null
            for (geoPoint in geoPoints) {
                val currentPoint = RoutePoint(geoPoint)
                if (previousPoint != null) {
                    totalDistance += gdb.distanceBetween(previousPoint, currentPoint)
                    currentPoint.setDistanceFromStart(totalDistance)
                }
                routePoints.add(currentPoint)
                previousPoint = currentPoint
            }
            return Pair(routePoints, totalDistance)
        }
    }

    data class PointOnRouteInfo(val startPoint: RoutePoint, val endPoint: RoutePoint, val distanceToLine: Double) {}
}
