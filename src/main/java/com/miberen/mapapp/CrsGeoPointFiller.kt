/*
 * Fills a reusable GeoPoint from x/y, treating y as latitude and x as longitude, and always
 * reports success.
 */
package com.miberen.mapapp

import geo.GeoPoint

class CrsGeoPointFiller : Crs {

    private val crs = "urn:ogc:def:crs:OGC:1.3:CRS84"

    override fun project(x: Double, y: Double, reuseGP: GeoPoint): Boolean {
        reuseGP.setLatLon(y, x)
        return true
    }

}
