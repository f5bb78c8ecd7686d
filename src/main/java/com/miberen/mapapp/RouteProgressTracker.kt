/*
 * Follows a user along an ordered list of route points from location fixes. Each update either
 * advances to the next point when the fix is within 25 of the current one, or feeds the distance
 * to a TrendDetector and jumps to the nearest later point once that distance keeps growing.
 * advanceToNextPoint and jumpToNearest update index, currentPoint, nextPoint, the trend detectors
 * and distanceRemaining together, so any new way of moving must do the same. Being near the last
 * point a second time sets offRoute, after which updates do nothing.
 */
package com.miberen.mapapp

import android.location.Location
import app.util.DistanceCalculator
import app.util.ErrorLog
import app.util.GeoUtils
import geo.GeoPoint

/**
 * Track the current route progress.
 *
 * @param route the route to track progress for.
 */
class RouteProgressTracker(private val route: ArrayList<GeoPoint>) {
        /**
         * The route must be non-empty, since route[0] and the last element are read at
         * construction; its size is cached, so the list must not change size afterwards.
         */
        private val routeSize = route.size
        private val distanceCalc = DistanceCalculator()


        private var index = 0
        private var currentPoint: GeoPoint? = route[index]

        private val endPoint = route[route.size - 1]
        private var nearCheck = false
        private var offRoute = false

        private var trend: TrendDetector? = null
        private var secondTrend: TrendDetector? = null

        private var nextPoint: GeoPoint? = null
        private var lastLocation: Location? = null

        /**
         * Computed once; distanceRemaining starts equal to it and is recomputed from index on
         * every move.
         */
        private val totalDistance = GeoUtils.routeLength(route)
        private var distanceRemaining = totalDistance

        /**
     * Find nearest point to the current location after the current position.
     */
    private fun findNearestPoint(location: Location): GeoPoint? {
        val locLat = location.latitude
        val locLon = location.longitude

        // Only points after index are searched, so the tracker never moves backwards; at the last
        // point the loop is empty and null is returned.
        var nearest = Integer.MAX_VALUE.toDouble()
        var nearestPoint: GeoPoint? = null
        for (i in index + 1 until routeSize) {
            val curPoint = route[i]
            val distance = distanceCalc.distance(curPoint, locLat, locLon)
            // The strict comparison keeps the earliest of equally near points.
            if (distance < nearest) {
                nearest = distance
                nearestPoint = curPoint
            }
        }
        return nearestPoint
    }

    private fun isAtLastPoint(): Boolean {
        return index == routeSize - 1
    }

    /**
     * With fix distances 100, 115, 130, 145, the trend turns MIN with count 0, then 1, then 2, so
     * three successive increases of more than 10 are needed before off-route is reported.
     */
    private fun updateTrend(location: Location, distance: Double): Boolean {
        if (trend == null) {
            trend = TrendDetector()
        }

        trend!!.update(distance)
        val trnd = trend!!.trend
        var offRoute = false
        if (trnd == TrendDetector.MIN) {
            offRoute = trend!!.count >= 2
        }
        return offRoute
    }

    /**
     * Advance to the next point on the route and reset the trend and second trend detector.
     *
     * @return true if advanced to the next point, false if the end of the route was already reached.
     */
    private fun advanceToNextPoint(): Boolean {
        if (index < routeSize - 1) {
            index++
            currentPoint = route[index]
            trend = null
            secondTrend = null
            // nextPoint is set only while index is below size-2, so it is null once the point
            // after index is the final one, e.g. at index 3 of 5 points.
            if (index < routeSize - 2) {
                nextPoint = route[index + 1]
            } else {
                nextPoint = null
            }
            updateDistance()
            return true
        }
        return false
    }

    private fun jumpToNearest(location: Location): Boolean {
        val nearestPoint = findNearestPoint(location)
        if (nearestPoint != null) {
            // indexOf returns the first equal point, so with repeated points an earlier index can
            // come back, and the index check below then refuses to move.
            val nearerIndex = route.indexOf(nearestPoint)
            if (index < nearerIndex) {
                index = nearerIndex
                currentPoint = nearestPoint
                trend = null
                secondTrend = null
                nextPoint = if (index < routeSize - 2) {
                    route[index + 1]
                } else null
                updateDistance()
                return true
            }
        }
        return false
    }

    /**
     * Update the distance remaining
     */
    private fun updateDistance() {
        // Recomputed from the route rather than subtracted, so a jump over several points stays
        // exact.
        distanceRemaining = GeoUtils.routeLengthFrom(route, index)
    }

    fun getLabel(): String {
        return if (currentPoint != null) {
            // Falls back to the 1-based position, so index 0 without a label tag gives "1".
            currentPoint!!.getTag("label") ?: (index + 1).toString()
        } else (index + 1).toString()
    }

    fun getCurrentPoint(): GeoPoint? {
        return currentPoint
    }

    fun getDistanceRemaining(): Double {
        return distanceRemaining
    }

    fun getTotalDistance(): Double {
        return totalDistance
    }

    /**
     * Processes a new location.
     *
     * @param loc the current GPS location.
     */
    fun update(loc: Location): Boolean {
        // Once offRoute is set, every later fix is ignored.
        if (offRoute) return false

        // Fixes reporting an accuracy worse than 150 metres are dropped without changing any
        // state.
        if (loc.hasAccuracy() && loc.accuracy > 150f) {
            return false
        }

        // The first accepted fix is only stored and reports true without any distance check.
        if (lastLocation == null) {
            lastLocation = loc
            return true
        }

        // currentPoint is always assigned from the route, so the non-null assertion holds.
        val distToCurrentPoint = distanceCalc.distance(currentPoint!!, loc.latitude, loc.longitude)
        lastLocation = loc
        if (distToCurrentPoint <= 25) { //we are close to the current point
            // nearCheck is only true after the last point was reached, so being near it again
            // finishes tracking by setting offRoute.
            return if (nearCheck) {
                offRoute = true
                true
            } else {
                // At the last point advanceToNextPoint returns false, and nearCheck then arms the
                // finish check above.
                val advanced = advanceToNextPoint()
                nearCheck = isAtLastPoint()
                advanced
            }
        } else {
            val offRoutePossible = updateTrend(loc, distToCurrentPoint)
            if (offRoutePossible) {
                val progressed = jumpToNearest(loc)
                nearCheck = isAtLastPoint()
                return progressed
            }
        }
        // A fix that is far away but shows no growing distance changes nothing except lastLocation
        // and the trend.
        return false
    }

    fun isOffRoute(): Boolean {
        return offRoute
    }

    /**
     * Detect an increase at a decrease of values. Needed to detect if the distance between your
     * position and the next way point of a route is steady increasing - which means moving away from that point.
     */
    private class TrendDetector {

        companion object {
            /**
             * MIN marks rising values (moving away) and MAX falling values (moving towards), as
             * the log messages below show.
             */
            const val NONE = 0
            const val MIN = 1
            const val MAX = 2
        }

        var trend = NONE
        var count = 0

        /**
         * -1.0 marks that no value has been seen yet, so the first call only records it.
         */
        private var lastValue = -1.0
        private var minValue = 0.0

        fun update(value: Double) {
            if (lastValue == -1.0) {
                minValue = value
                lastValue = value
                return
            }
            // Positive delta means the value fell; only changes of more than 10 update lastValue,
            // so small steps add up until they cross that margin.
            val delta = lastValue - value
            ErrorLog.logMessage("delta: $delta")
            when {
                delta > 10 -> {
                    if (trend == MAX) {
                        count++
                    } else {
                        trend = MAX
                        count = 0
                    }
                    lastValue = value
                }
                delta < -10 -> {
                    if (trend == MIN) {
                        count++
                    } else {
                        trend = MIN
                        count = 0
                    }
                    lastValue = value
                }
            }
            if (value < minValue) {
                minValue = value
            }
            ErrorLog.logMessage(if (trend == MIN) "moving away" else "moving towards")
        }


    }

    companion object

}
