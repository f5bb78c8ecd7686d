/*
 * Turns EPSG:2193 (New Zealand) coordinates into latitude and longitude through the shared
 * Proj4Transformer.
 */
package com.miberen.mapapp

import geo.GeoPoint

/**
 * The New Zealand CRS.
 */
class Epsg2193Projection : Crs {

    private val crsCode = "urn:ogc:def:crs:EPSG::2193"

    private val transformer: Proj4Transformer = Proj4Transformer.getInstance()
    private val coordBuffer = DoubleArray(2)

    override fun project(x: Double, y: Double, reuseGP: GeoPoint): Boolean {
        transformer.transform(2193, x, y, coordBuffer, true, true)
        // The buffer holds longitude at index 0 and latitude at index 1.
        reuseGP.setLatLon(coordBuffer[1], coordBuffer[0])
        return true
    }
}
