/*
 * Converts coordinates in a source CRS, given by numeric code, to latitude and longitude through a
 * shared Proj4 transformer.
 */
package com.miberen.mapapp

import geo.GeoPoint

/**
 * Provides re-projection from an external CRS to lat/lon coordinates.
 *
 * @param sourceCrsCode The code of the CRS that we want to re-project from.
 */
class CrsReprojector(private val sourceCRSName: String, private val sourceCrsCode: Int) : Crs {

    private val projection = Proj4Transformer.getInstanceLazy()
    private val reusableCoords = DoubleArray(2)

    override fun project(x: Double, y: Double, reuseGP: GeoPoint): Boolean {
        projection.transform(sourceCrsCode, x, y, reusableCoords, true, true)
        // The transform leaves longitude at index 0 and latitude at index 1, hence the swapped
        // order here.
        reuseGP.setLatLon(reusableCoords[1], reusableCoords[0])
        return true
    }
}
