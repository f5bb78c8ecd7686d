/*
 * Maps a CRS name to a Crs: three fixed prefixes pick dedicated classes, and any other name with a
 * parsable EPSG code gets a CrsReprojector; otherwise null.
 */
package com.miberen.mapapp

object CrsFactory {

    fun createCrs(crsName: String): Crs? {
        if (crsName.startsWith("CRS84")) return CrsGeoPointFiller()
        if (crsName.startsWith("EPSG::3857")) return Epsg3857TileFilter()
        if (crsName.startsWith("EPSG::2193")) return Epsg2193Projection()

        val pos = crsName.indexOf("EPSG::")
        if (pos != -1) {
            // Adding 6 skips the "EPSG::" marker itself, so "urn:EPSG::4326" passes "4326" to the
            // parser.
            val epsgCode = ProjectionRegistry.parseEpsgCode(crsName.substring(pos + 6))
            if (epsgCode != null) {
                return CrsReprojector(crsName, epsgCode)
            }
        }
        return null
    }
}
