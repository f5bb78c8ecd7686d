/*
 * Orders GeoPoints by their distance from a reference position set through setRefLatitude and
 * setRefLongitude, both 0.0 by default. The reference should be set before sorting and left
 * unchanged during it, or the ordering becomes inconsistent.
 */
package com.miberen.mapapp

import app.util.DistanceCalculator
import geo.GeoPoint

class ProximityComparator : Comparator<GeoPoint> {

    private var refLatitude: Double = 0.0
    private var refLongitude: Double = 0.0
    private val distanceCalculator = DistanceCalculator()

    /**
     * Negative when lhs is closer to the reference, so nearer points sort first.
     */
    fun compareDistance(lhs: GeoPoint, rhs: GeoPoint): Int {
        val d0 = distanceCalculator.getDistance(lhs, refLatitude, refLongitude)
        val d1 = distanceCalculator.getDistance(rhs, refLatitude, refLongitude)
        return d0.compareTo(d1)
    }

    fun setRefLatitude(refLatitude: Double) {
        this.refLatitude = refLatitude
    }

    fun setRefLongitude(refLongitude: Double) {
        this.refLongitude = refLongitude
    }

    override fun compare(lhs: GeoPoint, rhs: GeoPoint): Int {
        return compareDistance(lhs, rhs)
    }
}
