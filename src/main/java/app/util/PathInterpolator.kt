package app.util

import geo.GeoPoint
import geo.GeoPoint2
import geo.Route
import geo.TrackPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class PathInterpolator(private val path: List<GeoPoint2>) : PathPointProvider() {

    private val calculator = DistanceCalculator()

    val totalLength: Double

    init {
        if (path.size < 2) {
            throw IllegalArgumentException("path must not be null and have more than one point")
        }

        totalLength = calculator.totalDistance(path)
    }

    override fun getPointOnPath(position: Any, target: InterpolationResult?): InterpolationResult {
        return interpolate(position as Double, target)
    }

    /**
     * Interpolates a point from this path at the given distance. Default is to assume an iterpolation along this path
     * with the given distance value.
     * Implementations can also use the [InterpolationResult] and add additional informations, besides the point
     * information.
     *
     * @param distance Interpolation point on the path, i.e. can be distance, time, etc
     * @param target Optional receiver for the interpolated point.
     * @return [InterpolationResult] with the interpolated point, if a target argument has been provided, that object will be returned.
     * Otherwise a new object is going to be created.
     */
    fun interpolate(distance: Double, target: InterpolationResult? = null): InterpolationResult {
        return interpolateAt(path, totalLength, distance, target)
    }

    private fun interpolateAt(
            path: List<GeoPoint2>, totalDistance: Double, distance: Double,
            target: InterpolationResult?
    ): InterpolationResult {

        val reuse = target ?: InterpolationResult()

        if (distance == 0.0) {
            if (path.isNotEmpty()) {
                setSamplePoint(reuse, path[0], 0.0)
            }
            return reuse
        }

        val pathSize = path.size
        if (distance >= totalDistance) {
            setSamplePoint(reuse, path[pathSize - 1], totalDistance)
            return reuse
        }

        var cummulativeDistance = 0.0
        var idx = 1

        var segmentLength = 0.0

        // find the path-segment where the point lies on
        while (idx < pathSize) {
            val from = path[idx - 1]
            val to = path[idx]
            segmentLength = calculator.distance(from, to)

            cummulativeDistance += segmentLength

            if (cummulativeDistance >= distance) {
                break
            }

            idx++
        }

        // just to double check, if indexes are in boundaries
        if (idx > pathSize - 1) {
            idx = pathSize - 1
        }

        // distance from segment begin to requested position
        val offset = distance - (cummulativeDistance - segmentLength)

        val from = path[idx - 1]
        val to = path[idx]

        val rfac = offset / segmentLength

        placePoint(from.latitude, from.longitude, to.latitude, to.longitude, rfac, reuse)

        if (from.hasTime && to.hasTime) {
            val dt = to.time - from.time
            prepareReuse(reuse, from.time + (dt * rfac).toLong())
        } else {
            reuse.setTimeSet(false)
        }

        if (speedEnabled && from is TrackPoint) {
            val d = from.speed
            reuse.setSpeed(d + (to as TrackPoint).speed.minus(d) * rfac)
            reuse.setSpeedSet(true)
        } else {
            reuse.setSpeedSet(false)
        }

        if (accuracyEnabled && from is TrackPoint && from.isAccuracySet) {
            val d = from.accuracy
            reuse.setAccuracy((d + (to as TrackPoint).accuracy.minus(d) * rfac).toFloat())
            reuse.setAccuracySet(true)
        } else {
            reuse.setAccuracySet(false)
        }

        if (elevationFun != null) {
            val elev = elevationFun!!.computeElevation(reuse.point, from, to, rfac, distance)
            reuse.setElevation(elev)
            reuse.setElevationSet(true)
        } else {
            reuse.setElevationSet(false)
        }

        return reuse
    }

    private fun placePoint(
            lat1: Double, lon1: Double, lat2: Double, lon2: Double, rfac: Double, reuse: InterpolationResult
    ) {
        val l2 = sqrt((lat1 - lat2).pow(2) + (lon1 - lon2).pow(2))
        val theta = atan2(lon2 - lon1, lat2 - lat1)
        val l3 = l2 * rfac
        val latP = lat1 + l3 * cos(theta)
        val lonP = lon1 + l3 * sin(theta)
        // radians to degrees
        val theta2 = theta * 57.29577951308232
        reuse.setPosition(latP, lonP, theta2)
    }

    private fun setSamplePoint(reuse: InterpolationResult, p: GeoPoint2, pathDistance: Double) {
        reuse.point.setFromPoint(p)
        reuse.setPathDistance(pathDistance)
        if (p.hasTime) {
            prepareReuse(reuse, p.time)
        }
        if (p.hasAltitude) {
            reuse.setElevation(p.altitude)
        }
    }

    /**
     * Interface for a simple elevation interpolation function.
     */
    interface ElevationFunction {

        /**
         * Computes the elevation for a certain point
         * @param point The point on the path to get the elevation for.
         * @param pre The path point that is before the point of interest.
         * @param cur The path point that is after the point of interest.
         * @param frac The fraction of the point between the two previous points.
         * @param distance The distance on the path to the point of interest.
         */
        fun computeElevation(point: GeoPoint, pre: GeoPoint2, cur: GeoPoint2, frac: Double, distance: Double): Double
    }

    /**
     * Simple linear elevation function based on the [GeoPoint.altitude] of the two points
     * before and after a certain point on the path.
     */
    class LinearElevation : ElevationFunction {

        override fun computeElevation(interpolGP: GeoPoint, pre: GeoPoint2, cur: GeoPoint2, frac: Double, distance: Double): Double {
            return if (pre.hasAltitude && cur.hasAltitude) {
                val dh = cur.altitude - pre.altitude
                pre.altitude + dh * frac
            } else {
                0.0
            }
        }
    }

    /**
     * ElevationFunction implementation based on a given dataset.
     * @param elevationDataSet Must hold the elevation values that will return on a call to [computeElevation].
     */
    class DataSetElevation(private val elevationDataSet: Route) : ElevationFunction {

        override fun computeElevation(interpolGP: GeoPoint, pre: GeoPoint2, cur: GeoPoint2, frac: Double, distance: Double): Double {
            return this.elevationDataSet.getElevationAt(distance)
        }
    }
}
