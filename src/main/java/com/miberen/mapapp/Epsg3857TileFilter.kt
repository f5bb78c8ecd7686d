package com.miberen.mapapp

import geo.GeoPoint
import projection.Projector

/**
 * Projects every coordinate into the reused point and accepts it.
 */
class Epsg3857TileFilter : Crs {

    private val crsCode = "urn:ogc:def:crs:EPSG::3857"

    private val projector = Projector()

    override fun project(lat: Double, lon: Double, reuseGP: GeoPoint): Boolean {
        projector.project(lat, lon, reuseGP)
        return true
    }
}
