package app.util

import geo.TrackPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Interpolator for a given path, using the coordinates plus the time from the coordinate points.
 * Time is in milliseconds
 */
class TimeInterpolator(private val path: List<TrackPoint>) : PathPointProvider() {

    private val calculator = DistanceCalculator()

    val totalLength: Double
    val startTime: Long
    val endTime: Long

    /**
     * The duration of the path in ms.
     */
    val duration: Long

    init {
        if (path.size < 2) {
            throw IllegalArgumentException("path must not be null and have more than one point")
        }

        totalLength = calculator.totalDistance(path)

        startTime = path[0].time
        endTime = path[path.size - 1].time
        duration = endTime - startTime
    }

    override fun getPointOnPath(position: Any, target: InterpolationResult?): InterpolationResult {
        return interpolate(position as Long, target)
    }

    /**
     * Interpolate a time based point on the given path.
     * @param time Time of interest in ms of this path instance (i.e. startTime + a value between 0 and duration)
     * @param target Optional receiver for the interpolated point.
     * @return [InterpolationResult] The result of the interpolation at the given time.
     */
    fun interpolate(time: Long, target: InterpolationResult?): InterpolationResult {
        return interpolateAt(path, time, target)
    }

    private fun interpolateAt(path: List<TrackPoint>,
                              time: Long, reuse: InterpolationResult?): InterpolationResult {

        val result = reuse ?: InterpolationResult()

        if (time <= startTime) {
            if (path.isNotEmpty()) {
                setSamplePoint(result, path[0], 0.0)
                result.setDistance(0.0)
                result.setValid(true)
            }
            return result
        }

        val pathSize = path.size
        if (time >= endTime) {
            setSamplePoint(result, path[pathSize - 1], 0.0)
            result.setDistance(totalLength)
            result.setValid(true)
            return result
        }

        var cummulativeTime = startTime
        var idx = 1

        var segmentDuration = 0L
        var distance = 0.0

        // find the segment the point is on
        while (idx < pathSize) {
            val from = path[idx - 1]
            val to = path[idx]

            segmentDuration = segmentDuration(from, to)
            cummulativeTime += segmentDuration

            if (cummulativeTime >= time) {
                break
            }

            distance += this.calculator.distance(from, to)

            idx++
        }

        // time from segment begin to requested position
        val t3 = time - (cummulativeTime - segmentDuration)

        val from = path[idx - 1]
        val to = path[idx]

        val rfac = t3.toDouble() / segmentDuration.toDouble()

        placePoint(from.latitude, from.longitude, to.latitude, to.longitude, rfac, result)
        result.setDistance(distance + this.calculator.distance(from, result.point))
        result.setValid(true)

        // interpolate time
        val dt = to.time - from.time
        prepareReuse(result, from.time + (dt * rfac).toLong())

        // interpolate speed
        if (speedEnabled) {
            val v = from.speed
            result.setSpeed(v + (to.speed - v) * rfac)
            result.setSpeedSet(true)
        } else {
            result.setSpeedSet(false)
        }

        // interpolate accuracy
        if (accuracyEnabled && from.isAccuracySet) {
            val a = from.accuracy
            result.setAccuracy((a + (to.accuracy - a) * rfac).toFloat())
            result.setAccuracySet(true)
        } else {
            result.setAccuracySet(false)
        }

        // interpolate elevation
        if (elevationFun != null) {
            val elev = elevationFun!!.computeElevation(result.point, from, to, rfac, distance)
            result.setElevation(elev)
            result.setElevationSet(true)
        } else {
            result.setElevationSet(false)
        }

        return result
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

    private fun setSamplePoint(reuse: InterpolationResult, p: TrackPoint, pathDistance: Double) {
        reuse.point.setFromPoint(p)
        reuse.setPathDistance(pathDistance)
        prepareReuse(reuse, p.time)
        if (p.hasAltitude) reuse.setElevation(p.altitude)
    }

    private fun segmentDuration(from: TrackPoint, to: TrackPoint) = to.time - from.time
}
