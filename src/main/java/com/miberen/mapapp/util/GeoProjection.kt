package com.miberen.mapapp.util

/**
 * Helpers for geographic coordinates.
 */
object GeoProjection {

    /**
     * Brings a longitude into the range -180..180.
     */
    @JvmStatic
    fun normalizeLongitude(lon: Double): Double {
        var l = lon % 360.0
        if (l > 180.0) l -= 360.0
        if (l < -180.0) l += 360.0
        return l
    }
}
