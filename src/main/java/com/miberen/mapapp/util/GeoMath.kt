package com.miberen.mapapp.util

import android.location.Location
import geo.GeoPoint

/**
 * Distances on the earth's surface (WGS84, as computed by [Location.distanceBetween]).
 */
class GeoMath {

    private val result = FloatArray(1)

    /**
     * Distance between the two points in meters.
     */
    @Synchronized
    fun distance(a: GeoPoint, b: GeoPoint): Double {
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
        return result[0].toDouble()
    }
}
