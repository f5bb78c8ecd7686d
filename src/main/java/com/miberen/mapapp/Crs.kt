package com.miberen.mapapp

import geo.GeoPoint

/**
 * A coordinate reference system that turns its x/y coordinates into latitude and longitude.
 */
interface Crs {

    /**
     * Converts the coordinate pair into [reuseGP].
     *
     * @return `true` if the point could be converted.
     */
    fun project(x: Double, y: Double, reuseGP: GeoPoint): Boolean
}
