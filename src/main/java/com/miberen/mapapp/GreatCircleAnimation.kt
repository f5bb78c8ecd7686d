/*
 * Moves the map center along the geodesic from the start point to the end point. Total distance
 * and initial bearing are solved once at construction with the VincentyDistance calculator. Each
 * update turns elapsed time into an interpolated fraction of that distance and places the center
 * that far along the bearing from the start.
 */
package com.miberen.mapapp

import geo.GeoPoint
import geo.GeoPoint2
import app.util.DistanceCalculator2

/**
 * Animation to move from a start point to an end point straight in the shortest path.
 *
 */
class GreatCircleAnimation(duration: Long, startPoint: GeoPoint2, endPoint: GeoPoint2) : TileAnimation(duration, startPoint, endPoint) {

    private val geodesic = DistanceCalculator2.VincentyDistance()
    private val currentPos = GeoPoint()
    private val centerPos = GeoPoint()
    private val totalDistance: Double
    private var bearing: Double
    init {
        currentPos.setFromPoint(startPoint)
        totalDistance = geodesic.distanceBetween(startPoint, endPoint)

        val dosResult = geodesic.solveInverseOf(startPoint, endPoint)
        bearing = dosResult.initialBearing
    }

    override fun update(timeEclipsed: Long) {
        val view = getView() ?: return

        if (timeEclipsed < endTime) {
            // Example: 500 ms into a 1000 ms animation gives 0.5 before interpolation, so the
            // center sits at the interpolated share of totalDistance.
            val i = timeEclipsed.toFloat() / duration.toFloat()
            val settle = interpolator.getInterpolation(i).toDouble()
            val gsPoint = startValue as GeoPoint2
            geodesic.destinationFrom(gsPoint, settle * totalDistance, bearing, centerPos)
            view.setMapCenter(centerPos)
        }
    }
}
