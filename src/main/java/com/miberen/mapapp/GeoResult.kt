package com.miberen.mapapp

import app.util.GridCoord

/**
 * A UTM grid coordinate (zone, latitude band, easting, northing) as computed by
 * [util.UtmProjection].
 */
class GeoResult : GridCoord() {

    /** Takes over all values of [other]. */
    fun copyFrom(other: GridCoord) {
        setFrom(other)
    }
}
