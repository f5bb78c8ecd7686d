/*
 * Converts between WGS84 latitude/longitude and UTM grid coordinates with Proj4J, and formats and
 * parses UTM text. The forward path picks zone and band, builds a UTM PROJ string and projects
 * through a cached transform into a reused GridCoord; the reverse path and parseUtm build the spec
 * from zone and hemisphere and fill a CoordPair. Transforms, points and buffers are instance state
 * reused by every call, so concurrent calls on one instance would overwrite each other's
 * intermediate values.
 */
package app.util

import android.location.Location
import geo.BoundingBox
import geo.CoordPair
import geo.GeoPoint2
import java.util.Locale
import java.util.regex.Pattern
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate

/**
 * Universal Transverse Mercator conversion helper.
 *
 * From WGS84 (EPSG:4326) lat/lon to x/y in UTM space.
 */
class UtmConverter : LocationFormatter() {

    /**
     * Helper constants
     */
    companion object UtmConstants {
        /**
         * NATO-codes of latitude-bands (from south to north direction).
         */
        val latLetters: Array<String> =
            arrayOf("C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X")

        /**
         * The latitude ranges where certain letters apply
         */
        val latBands = doubleArrayOf(-80.0, -72.0, -64.0, -56.0, -48.0, -40.0, -32.0, -24.0, -16.0, -8.0, 0.0,
            8.0, 16.0, 24.0, 32.0, 40.0, 48.0, 56.0, 64.0, 72.0, 84.0)

        /**
         * Pattern for parsing the UTM format string: zone number, latitude band letter, easting and northing.
         */
        private val pattern: Pattern by lazy {
            // Groups are a 1-2 digit zone, one band letter A-X, then easting and northing of up to
            // 16 digits, dots or commas, with optional spaces in between.
            Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([0-9.,]{1,16}) *([0-9.,]{1,16})")
        }
    }

    // The projector type instances to translate Lat/Lon to UTM.
    private var toTransform: CoordinateTransform? = null
    private var fromTransform: CoordinateTransform? = null

    private var toCrs: CoordinateReferenceSystem? = null
    private var fromCrs: CoordinateReferenceSystem? = null
    /**
     * The spec strings the cached reference systems and transforms were built from; a different
     * spec triggers a rebuild.
     */
    private var toSpec: String? = null
    private var fromSpec: String? = null

    // Private buffers to avoid frequent instantiating and garbage collection
    private val coord = GridCoord()
    /**
     * Scratch array shared by toUtmInternal (projected x/y) and boundsFor (south/north band
     * bounds); its contents are overwritten on each call.
     */
    private val buffer = DoubleArray(2)
    private val bandBox = BoundingBox()

    /**
     * The factory to create [CoordinateTransform] instances.
     */
    private val transformFactory = CoordinateTransformFactory()

    /**
     * The [CRSFactory] instance to create [CoordinateReferenceSystem] instances.
     */
    private val crsFactory = CRSFactory()

    /**
     * Source system for forward projection and target for reverse; its coordinates are x =
     * longitude, y = latitude.
     */
    private val wgs84 = crsFactory.createFromParameters("WGS84",
        "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees")

    private val srcPoint = ProjCoordinate()
    private val dstPoint = ProjCoordinate()

    fun projectTo(toSpec: String, x: Double, y: Double, reuse: DoubleArray) {
        // Create the reference system and transform only when the requested CRS changes.
        if (this.toSpec == null || this.toSpec != toSpec) {
            toCrs = createCrs(toSpec)
            toTransform = transformFactory.createTransform(wgs84, this.toCrs)
            this.toSpec = toSpec
        }

        // Input order is x = longitude, y = latitude; for UTM specs the output x is easting and y
        // northing.
        srcPoint.x = x
        srcPoint.y = y
        // toTransform is set at this point because the block above runs whenever the spec differs,
        // including the first call.
        toTransform!!.transform(srcPoint, dstPoint)

        reuse[0] = dstPoint.x
        reuse[1] = dstPoint.y
    }

    private fun utmToLatLon(projSpec: String, x: Double, y: Double, latLon: CoordPair): CoordPair {
        if (this.fromSpec == null || this.fromSpec != projSpec) {
            // Unlike projectTo, the spec is always parsed as PROJ parameters, never looked up as a
            // named system.
            fromCrs = crsFactory.createFromParameters("utm2latlon", projSpec)
            fromTransform = transformFactory.createTransform(this.fromCrs, wgs84)
            fromSpec = projSpec
        }

        srcPoint.x = x
        srcPoint.y = y
        fromTransform?.transform(srcPoint, dstPoint)

        latLon.longitude = dstPoint.x
        latLon.latitude = dstPoint.y

        return latLon
    }

    /**
     * Validate the given latitude/longitude pair, throws [IllegalArgumentException] if values are not
     * as expected.
     */
    fun validateLatLon(lat: Double, lon: Double) {
        // The latitude limits equal the outer entries of latBands, so every accepted latitude
        // falls in a band from C to X.
        if (lat < -80 || lat > 84 || lon < -180 || lon > 180) {
            throw IllegalArgumentException("Valid range: latitude [-80,84], longitude [-180,180].")
        }
    }

    /**
     * @see [UtmConverter.toUtm]
     */
    override fun formatLatLon(lat: Double, lon: Double): String {
        toUtm(lat, lon, coord)
        return coord.toString()
    }

    /**
     * Calculates the UTM equivalent of the given latitude/longitude [Pair].
     *
     * The operation will retrieve the UTM-zone (e.g. 38), the latitude band, as well
     * as the easting and northing from a given WGS84 (EPSG 4326) latitude/longitude pair.
     *
     * @param lat Latitude, units: degrees (values from [-80,84])
     * @param lon Longitude, units: degrees (values from [-180,180])
     * @param coordReuse reuse object for the result
     */
    fun toUtm(lat: Double, lon: Double, coordReuse: GridCoord) {
        toUtmInternal(lat, lon, coordReuse, false)
    }

    /**
     * With useGivenZone true, the zone and band already stored in coordReuse are kept and only
     * easting and northing are recomputed, so a point can be expressed in the grid of a zone it
     * does not lie in.
     */
    fun toUtmInternal(lat: Double, lon: Double, coordReuse: GridCoord?, useGivenZone: Boolean) {
        val coord = coordReuse ?: GridCoord()

        validateLatLon(lat, lon)

        val zone = if (useGivenZone)  coord.zone else zoneNumber(lon, lat)
        val latZone = if (useGivenZone) coord.latZone else latBandLetter(lat)

        // The hemisphere for the projection comes from the sign of lat, not from the band letter:
        // lat -0.5 uses "+south" in band M.
        projectTo(utmSpec(zone, lat), lon, lat, buffer)

        coord.set(zone, latZone!!, buffer[0], buffer[1])
    }

    fun fromGeoPoint(gp: GeoPoint2, coordReuse: GridCoord) {
        toUtm(gp.latitude, gp.longitude, coordReuse)
    }

    /**
     * @param useGivenZone If true, use the given zone of the [coordReuse] instance (instead of calculating it).
     */
    fun fromGeoPoint(gp: GeoPoint2, coordReuse: GridCoord, useGivenZone: Boolean) {
        toUtmInternal(gp.latitude, gp.longitude, coordReuse, useGivenZone)
    }

    fun fromLocation(loc: Location, coordReuse: GridCoord) {
        toUtm(loc.latitude, loc.longitude, coordReuse)
    }

    /**
     * Calculate the latitude bounds for the given UTM latitude band.
     *
     * @param utmLatZoneGiven The UTM latitude band to search for its bounds (e.g. "U", "X", etc..)
     * @param reuse Array receiving the bounds (south, north); a new one is allocated if null or not of size 2
     */
    fun lookupBandBounds(utmLatZoneGiven: String, reuse: DoubleArray?) {
        val result = reuse?.takeIf { it.size == 2 } ?: DoubleArray(2)
        var idx = -1;
        // Matching is case-insensitive, so "u" finds the same band as "U"; an unknown letter
        // throws IllegalArgumentException.
        val utmLatZone = utmLatZoneGiven.uppercase(Locale.ROOT)

        for ((i, bandLetter) in UtmConstants.latLetters.withIndex()) {
            if (bandLetter == utmLatZone) {
                idx = i
                break
            }
        }

        if (idx == -1) {
            throw IllegalArgumentException("Illegal utmZone $utmLatZone")
        }

        // latBands has one more entry than latLetters, so idx + 1 is always in range; e.g. "U" at
        // index 16 yields 48 and 56.
        result[0] = UtmConstants.latBands[idx]
        result[1] = UtmConstants.latBands[idx + 1]
    }

    /**
     * Calculate the latitude UTM band for the given latitude.
     *
     * @param lat latitude, units: degrees
     * @return the band from C-X as a `String` value
     */
    fun latBandLetter(lat: Double): String {
        // Each band spans 8 degrees with an inclusive lower bound, e.g. 48.0 is "U"; anything
        // below -72 is "C" and anything from 72 upward is "X".
        return when {
            lat < -72 -> "C"
            lat < -64 -> "D"
            lat < -56 -> "E"
            lat < -48 -> "F"
            lat < -40 -> "G"
            lat < -32 -> "H"
            lat < -24 -> "J"
            lat < -16 -> "K"
            lat < -8 -> "L"
            lat < 0 -> "M"
            lat < 8 -> "N"
            lat < 16 -> "P"
            lat < 24 -> "Q"
            lat < 32 -> "R"
            lat < 40 -> "S"
            lat < 48 -> "T"
            lat < 56 -> "U"
            lat < 64 -> "V"
            lat < 72 -> "W"
            else -> "X"
        }
    }

    /**
     * Calculate the zone number by location.
     *
     * @param lon Longitude value, units: degrees
     * @param lat Latitude value, units: degrees
     * @return The 2-digit zone as an [Int] value
     */
    fun zoneNumber(lon: Double, lat: Double): Int {
        val latZone = latBandLetter(lat)

        // Bands V and X carry the UTM exceptions to the regular grid, e.g. lat 60, lon 5 gives 32
        // instead of 31. Otherwise lon 13.4 gives 13.4 / 6 + 31 = 33.2, truncated to 33; lon -3.7
        // gives 176.3 / 6 + 1 = 30.4, so 30; lon 180 gives 61, wrapped to 1.
        when (latZone) {
            "V" -> when {
                (lon > 3) && (lon <= 12) -> return 32
            }
            "X" -> when {
                (lon > 0) && (lon <= 9) -> return 31
                (lon > 9) && (lon <= 21) -> return 33
                (lon > 21) && (lon <= 33) -> return 35
                (lon > 31) && (lon <= 42) -> return 37
            }
        }
        // Standard calculation
        return ((if (lon < 0)
            (lon + 180) / 6 + 1
        else
            lon / 6 + 31).let { if (it.toInt() > 60) it - 60 else it }).toInt()
    }

    /**
     * Create the matching Proj4J-specification String for creating a [CoordinateReferenceSystem] instance.
     */
    private fun utmSpec(zoneNum: Int, lat: Double): String {
        // A negative latitude selects the southern projection; the equator itself counts as north.
        return buildProjSpec(zoneNum, lat < 0)
    }

    /**
     * Example: zone 33 with southern false gives "+proj=utm +zone=33 +ellps=WGS84 +datum=WGS84
     * +units=m +no_defs"; southern true inserts "+south " after the zone.
     */
    fun buildProjSpec(zoneNum: Int, southern: Boolean): String {
        return StringBuilder()
            .append("+proj=utm +zone=")
            .append(zoneNum.toString())
            .append(" ")
            .apply {
                if (southern) append("+south ")
            }
            .append("+ellps=WGS84 +datum=WGS84 +units=m +no_defs").toString()
    }

    fun boundingBox(lon: Double, lat: Double, reuseBBox: BoundingBox) {
        val zoneNum = zoneNumber(lon, lat)
        val band = latBandLetter(lat)

        boundsFor(zoneNum, band, reuseBBox)
    }

    private fun boundsFor(zoneNum: Int, band: String, reuseBox: BoundingBox?) {
        val bBox = reuseBox ?: BoundingBox()

        // buffer has exactly two entries, so lookupBandBounds writes the band's south and north
        // bounds straight into it.
        lookupBandBounds(band, buffer)
        val minLon = zoneLongitude(zoneNum, band)
        val maxLon = zoneLongitude(zoneNum + 1, band)
        // Arguments in order: band north bound, west edge of the next zone, band south bound, west
        // edge of this zone.
        bBox.setBounds(buffer[1], maxLon, buffer[0], minLon)
    }

    /**
     * @param z 2-digit UTM zone
     * @param latZone 1-letter latitude zone (from C-X)
     * @return The calculated longitude value (west-most)
     */
    private fun zoneLongitude(z: Int, latZone: String): Double {

        // Regular west edge: zone 33 gives 32 * 6 - 180 = 12 degrees; in band V, zone 32 is
        // shifted to start at 3 instead of 6.
        var lon = ((z - 1) * 6 - 180).toDouble()
        when (latZone) {
            "V" -> if (z == 32) {
                lon -= 3.0
            }
            "X" -> when (z) {
                32, 34, 36 -> lon += 3.0
                33, 35, 37 -> lon -= 3.0
            }
        }
        return lon
    }

    fun toLatLon(coord: GridCoord, latLon: CoordPair) {
        // Here the hemisphere comes from the band letter, whereas the forward path uses the sign
        // of the latitude.
        val south = hemisphereOf(coord.latZone!!) == "S"
        utmToLatLon(buildProjSpec(coord.zone, south), coord.easting, coord.northing, latLon)
    }

    /**
     * Returns the northern ('N') and southern ('S') hemisphere for a given UTM latitude-zone value.
     *
     * @param latZone The zone input
     * @return 'S' of latZone is below or equals 'M', otherwise 'N'
     */
    private fun hemisphereOf(latZone: String): String {
        // Band letters C to M lie south of the equator, so "M" gives "S" and "N" gives "N".
        return if ("ACDEFGHJKLM".indexOf(latZone) > -1)
            "S"
        else
            "N"
    }

    /**
     * Create a [CoordinateReferenceSystem] based on
     * - an EPSG code "epsg:31468"
     * - a PROJ-spec ("+init=")
     * @param spec String spec value for the desired CRS
     * @return [CoordinateReferenceSystem] instance
     */
    private fun createCrs(spec: String): CoordinateReferenceSystem {
        // Specs with neither "+" nor "=" are looked up by name; all others are parsed as PROJ
        // parameters under a fixed name.
        return if (spec.indexOf("+") < 0 && spec.indexOf("=") < 0) {
            crsFactory.createFromName(spec)
        } else {
            crsFactory.createFromParameters("Anon", spec)
        }
    }

    /**
     * Parses the given string into the Lat/Lon values.
     *
     * If the [utms] value is not a valid UTM value (or is in the wrong format) an
     * [IllegalArgumentException] gets thrown.
     *
     * @param utms A UTM string in format "UTM".
     * @param latLon receives the Lat/Lon values for the given UTM string [utms].
     */
    fun parseUtm(utms: String, latLon: CoordPair) {
        val m = pattern.matcher(utms)

        // matches requires the whole input to fit the pattern, so leading or trailing spaces or
        // extra text raise the exception; "32U 690000 5335000" is accepted.
        if (!m.matches() || m.groupCount() < 4) {
            throw IllegalArgumentException("Wrong format: $utms")
        }

        val zone = m.group(1).toInt()
        val latZoneGiven = m.group(2)
        val easting = m.group(3).toDouble()
        val northing = m.group(4).toDouble()

        // The band letter only selects the hemisphere; e.g. "32U 690000 5335000" builds a northern
        // zone-32 spec and writes longitude and latitude into latLon.
        val south = hemisphereOf(latZoneGiven) == "S"

        utmToLatLon(buildProjSpec(zone, south), easting, northing, latLon)
    }
}
