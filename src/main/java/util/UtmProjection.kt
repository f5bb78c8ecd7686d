package util

import app.util.GridCoord
import app.util.UtmConverter
import geo.BoundingBox
import geo.CoordPair
import geo.GeoPoint2
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate

/**
 * Converts between WGS84 latitude/longitude and UTM grid coordinates (zone, band, easting,
 * northing) and knows the zone and band layout of the UTM grid. The forward projection is
 * [UtmConverter]'s.
 */
class UtmProjection {

    private val converter = UtmConverter()

    private val crsFactory = CRSFactory()
    private val transformFactory = CoordinateTransformFactory()
    private val wgs84 = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees")
    private var inverseSpec: String? = null
    private var inverse: CoordinateTransform? = null
    private val src = ProjCoordinate()
    private val dst = ProjCoordinate()
    private val bandBuf = DoubleArray(2)

    /** The UTM grid coordinate of [gp], in the zone [gp] lies in. */
    fun toUtm(gp: GeoPoint2, result: GridCoord) {
        converter.fromGeoPoint(gp, result)
    }

    /**
     * Like [toUtm]; with [useGivenZone] the zone and band already held by [result] are kept, so
     * the point is expressed in that zone's grid. Throws [IllegalArgumentException] outside the
     * UTM latitude range.
     */
    fun toUtmChecked(gp: GeoPoint2, result: GridCoord, useGivenZone: Boolean) {
        converter.fromGeoPoint(gp, result, useGivenZone && result.zone != 0 && result.latZone != null)
    }

    /** The latitude/longitude of the UTM grid coordinate [utm]. */
    fun toLatLon(utm: GridCoord, reuse: CoordPair): CoordPair {
        val band = utm.latZone ?: throw IllegalArgumentException("UTM coordinate without latitude band")
        val southern = band.uppercase() < "N"
        val spec = converter.buildProjSpec(utm.zone, southern)
        if (spec != inverseSpec) {
            inverse = transformFactory.createTransform(crsFactory.createFromParameters("utm2latlon", spec), wgs84)
            inverseSpec = spec
        }
        src.x = utm.easting
        src.y = utm.northing
        inverse!!.transform(src, dst)
        reuse.setLatLon(dst.y, dst.x)
        return reuse
    }

    /** Fills [reuse] with the south and north latitude of the latitude band [band] (e.g. "U"). */
    fun fillZoneBounds(band: String, reuse: DoubleArray) {
        converter.lookupBandBounds(band, reuse)
    }

    /** Sets [reuse] to the area of the UTM zone and band that hold the point [lat]/[lon]. */
    fun toUtmBounds(lon: Double, lat: Double, reuse: BoundingBox) {
        val clampedLat = lat.coerceIn(-80.0, 83.999)
        val zone = converter.zoneNumber(lon, clampedLat)
        val west = (zone - 1) * 6.0 - 180.0
        converter.lookupBandBounds(converter.latBandLetter(clampedLat), bandBuf)
        reuse.setBounds(bandBuf[1], west + 6.0, bandBuf[0], west)
    }

    companion object {
        /** The latitude band letters from south to north. */
        fun zoneNames(): Array<String> = UtmConverter.latLetters

        /** The latitudes of the band edges from south to north. */
        fun bandEdges(): DoubleArray = UtmConverter.latBands
    }
}
