/*
 * Extends DistanceCalculator2 and sends its distance and destination computations to one
 * VincentyDistance instance. Each overload for GeoPoint2, Location or plain coordinates unpacks
 * latitude, then longitude. It then ends in computeDistance or computeBearing. The many alias
 * names forward to distance or bearing unchanged, and totalDistance sums consecutive segments
 * through distance.
 */
package app.util

import android.location.Location
import geo.GeoPoint
import geo.GeoPoint2

/**
 * Distances (meters) and bearings (degrees 0..360) on the WGS84 ellipsoid between [GeoPoint2]s,
 * [Location]s and plain coordinates, computed with [DistanceCalculator2.VincentyDistance].
 */
open class DistanceCalculator : DistanceCalculator2() {

    /**
     * This is one instance per calculator, used by every call on it. Through the overrides below,
     * any DistanceCalculator2 code that calls computeDistance or computeDestination on this object
     * also uses it.
     */
    private val vincenty = DistanceCalculator2.VincentyDistance()

    override fun computeDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        vincenty.computeDistance(lat1, lon1, lat2, lon2)

    /**
     * reuse is handed unchanged to the Vincenty computation, together with the start point,
     * distance and bearing.
     */
    override fun computeDestination(lat1: Double, lon1: Double, dist: Double, bearing: Double, reuse: GeoPoint): GeoPoint =
        vincenty.computeDestination(lat1, lon1, dist, bearing, reuse)

    /** Initial bearing from the first point to the second. */
    fun computeBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        vincenty.solveInverse(lat1, lon1, lat2, lon2).initialBearing

    /**
     * Every distance overload funnels into computeDistance, so changing that override changes all
     * of them.
     */
    fun distance(a: GeoPoint2, b: GeoPoint2): Double = computeDistance(a.latitude, a.longitude, b.latitude, b.longitude)

    fun distance(a: Location, b: Location): Double = computeDistance(a.latitude, a.longitude, b.latitude, b.longitude)

    fun distance(a: GeoPoint2, b: Location): Double = computeDistance(a.latitude, a.longitude, b.latitude, b.longitude)

    fun distance(a: Location, b: GeoPoint2): Double = computeDistance(a.latitude, a.longitude, b.latitude, b.longitude)

    fun distance(p: GeoPoint2, lat: Double, lon: Double): Double = computeDistance(p.latitude, p.longitude, lat, lon)

    fun getDistance(p: GeoPoint2, lat: Double, lon: Double): Double = distance(p, lat, lon)

    fun ptDistance(a: GeoPoint2, b: GeoPoint2): Double = distance(a, b)

    fun distanceBetween(a: Location, b: Location): Double = distance(a, b)

    fun distanceBetween(a: GeoPoint2, b: Location): Double = distance(a, b)

    fun distanceBetween(a: Location, b: GeoPoint2): Double = distance(a, b)

    fun distanceFromLocation(loc: Location, p: GeoPoint2): Double = distance(loc, p)

    fun distanceFromPoint(a: GeoPoint2, b: GeoPoint2): Double = distance(a, b)

    fun distanceTo(p: GeoPoint2, loc: Location): Double = distance(p, loc)

    fun calculateDistance(a: GeoPoint2, b: Location): Double = distance(a, b)

    fun calculateDistance(a: Location, b: Location): Double = distance(a, b)

    fun calculateDistance(a: GeoPoint2, b: GeoPoint2): Double = distance(a, b)

    /** Length of the path through [points]. */
    fun totalDistance(points: List<GeoPoint2>?): Double {
        // A null list, an empty list or a single point has no segment, so the result is 0.0.
        if (points == null || points.size < 2) return 0.0
        var sum = 0.0
        // Sums adjacent pairs only. For points A, B, C the result is d(A,B) + d(B,C), with no
        // closing segment from C back to A, so n points cost n − 1 Vincenty solutions.
        for (i in 1 until points.size) sum += distance(points[i - 1], points[i])
        return sum
    }

    /** Length of the path through [points]. */
    fun calculate(points: List<GeoPoint2>?): Double = totalDistance(points)

    /**
     * This is the initial bearing at from. Swapping the arguments gives the initial bearing at to,
     * which on the ellipsoid is generally not the first value plus 180 degrees.
     */
    fun bearing(from: GeoPoint2, to: GeoPoint2): Double = computeBearing(from.latitude, from.longitude, to.latitude, to.longitude)

    fun bearing(from: Location, to: Location): Double = computeBearing(from.latitude, from.longitude, to.latitude, to.longitude)

    fun bearing(from: Location, to: GeoPoint2): Double = computeBearing(from.latitude, from.longitude, to.latitude, to.longitude)

    fun bearing(from: GeoPoint2, to: Location): Double = computeBearing(from.latitude, from.longitude, to.latitude, to.longitude)

    fun bearingTo(from: Location, to: Location): Double = bearing(from, to)

    fun bearingTo(from: Location, to: GeoPoint2): Double = bearing(from, to)

    fun bearingBetween(from: Location, to: GeoPoint2): Double = bearing(from, to)

    fun bearingBetween(from: GeoPoint2, to: GeoPoint2): Double = bearing(from, to)
}
