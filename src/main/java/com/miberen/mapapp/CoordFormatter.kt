/*
 * Turns a latitude/longitude pair into display text in the user's chosen coordinate notation and
 * reference system. The factory methods read two preference strings, falling back to plain lat/lon
 * and epsg:4326, and pick one formatter. UTM, NZTM and MGRS ignore the reference system. Degree
 * notations are chosen only when the registry reports the system as long/lat, and every other case
 * gets a decimal formatter. Formatters built on BaseCoordFormatter first call convert, which
 * reprojects the point and stores it in fields that format then reads, and each formatter reports
 * a CRS name for display.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import geo.BoundingBox
import res.CommonStrings
import app.util.GeoUtils
import app.util.DmsAngle
import app.util.MgrsConverter
import app.util.UtmConverter
import app.util.errorText
import java.text.DecimalFormat

object CoordFormatter {

    /**
     * Reads both settings from the default shared preferences; a missing or null value becomes the
     * same default that createFormatterFromPrefs uses.
     */
    fun createFormatter(ctx: Context): CoordProvider {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val prefValFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val prefRefSystem = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"
        return createFormatterFor(ctx, prefValFormat, prefRefSystem)
    }

    /**
     * Same lookup as createFormatter, but against a preferences object supplied by the caller.
     */
    fun createFormatterFromPrefs(ctx: Context, prefs: SharedPreferences): CoordProvider {
        val prefValFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val prefRefSystem = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"
        return createFormatterFor(ctx, prefValFormat, prefRefSystem)
    }

    /**
     * These three notations return before the reference system is looked at, so it has no effect
     * on them. Example: format "pref_def_coords_latlon.dms" with a system the registry reports as
     * long/lat yields DegMinSecFormatter, while the same format with a projected system, or any
     * unrecognised format, yields DecimalFormatter.
     */
    fun createFormatterFor(ctx: Context, prefValFormat: String, prefRefSystem: String): CoordProvider {
        if (prefValFormat == "pref_def_coords_utm") {
            return UtmFormatter()
        } else if (prefValFormat == "pref_def_coords_nztm") {
            return NztmFormatter(ctx)
        } else if (prefValFormat == "pref_def_coords_mgrs") {
            return MgrsFormatter()
        }

        // degree based formats are only offered for geographic reference systems
        val coordValueFormat = ProjectionRegistry.instance.isLongLat(AppUtils.epsgStringToCode(prefRefSystem))
        return if (coordValueFormat) {
            if (prefValFormat == "pref_def_coords_latlon.dm") {
                DegMinFormatter(ctx, prefRefSystem)
            } else if (prefValFormat == "pref_def_coords_latlon") {
                DegreesFormatter(ctx, prefRefSystem)
            } else if (prefValFormat == "pref_def_coords_latlon.dms") {
                DegMinSecFormatter(ctx, prefRefSystem)
            } else {
                DecimalFormatter(ctx, prefRefSystem)
            }
        } else {
            DecimalFormatter(ctx, prefRefSystem)
        }
    }

    /**
     * Holds the target SRID, the registry used to reproject into it, and the last converted point.
     * The secondary constructor turns a string such as "epsg:4326" into a code through AppUtils
     * before delegating.
     */
    abstract class BaseCoordFormatter(ctx: Context, val srid: Int) :
            CoordinateFormatter() {

        protected constructor(ctx: Context, prefRefSystem: String) : this(ctx, AppUtils.epsgStringToCode(prefRefSystem))

        // -1 and 4326 both stand for plain WGS84 lat/lon, which needs no transformation
        private val needsTransform = srid.let { it != -1 && it != 4326 }
        /**
         * Set only in init, and only when a transformation is needed; convert relies on it being
         * non-null in that case.
         */
        var transformer: ProjectionRegistry? = null
            private set
        /**
         * Receives the projected x/y pair from transform and is reused on every call instead of
         * being allocated each time.
         */
        private var coordBuffer = DoubleArray(2)

        val appContext: Context = ctx.applicationContext
        protected var latitude: Double = 0.0
            private set
        protected var longitude: Double = 0.0
            private set

        /**
         * Assigned in init; DecimalFormatter overwrites it afterwards in its own constructor.
         */
        var label: String

        init {
            if (needsTransform) {
                transformer = MapSettings.getSpecifics(ctx).projectionRegistry(ctx)
                coordBuffer = DoubleArray(2)
                val sb = StringBuilder()
                // The label is built as units, then "/" and the datum, then the code string, which
                // is put in parentheses only if something came before it. Example: units "m",
                // datum "D" and code "C" give "m/D (C)", while the code alone gives just "C". Any
                // part the registry returns as null is skipped.
                transformer?.let {
                    var part = it.getUnitsForCode(srid)
                    part?.let {
                        sb.append(it)
                    }
                    part = it.getDatumNameForCode(srid)
                    part?.let {
                        if (sb.isNotEmpty()) {
                            sb.append("/")
                        }
                        sb.append(it)
                    }
                    part = it.codeToString(srid)
                    part?.let {
                        var opened = false
                        if (sb.isNotEmpty()) {
                            sb.append(" (")
                            opened = true
                        }
                        sb.append(it)
                        if (opened) {
                            sb.append(")")
                        }
                    }
                }
                label = sb.toString()
            } else {
                label = "WGS84"
            }
        }

        override fun getCrsName(ctx: Context): String? = label

        /**
         * Must run before a subclass reads latitude or longitude, because those fields hold only
         * the result of the most recent call. Both inputs pass through the GeoUtils wrap functions
         * first.
         */
        protected fun convert(latitude: Double, longitude: Double) {
            val pl = GeoUtils.wrapLatitude(latitude)
            val pll = GeoUtils.wrapLongitude(longitude)

            if (needsTransform) {
                // The registry takes x before y, so longitude goes in first and comes back in
                // coordBuffer[0].
                transformer!!.transform(
                    srid,
                    pll, pl, coordBuffer)

                this.longitude = coordBuffer[0]
                this.latitude = coordBuffer[1]
            } else {
                this.longitude = pll
                this.latitude = pl
            }
        }
    }

    class DegreesFormatter(ctx: Context, prefRefSystem: String) : BaseCoordFormatter(ctx, prefRefSystem) {

        /**
         * The pattern gives at least four and at most six fraction digits, so 47.5 prints as
         * "47.5000" and 122.123456789 as "122.123457".
         */
        private val decimalFormat = DecimalFormat("##0.0000##")

        private fun joinCoords(context: Context, lat: Double, lon: Double, sep: String): String {
            return StringBuilder()
                .append(formatLatitude(lat))
                .append(sep)
                .append(formatLongitude(lon))
                .toString()
        }

        /**
         * Prints the magnitude and takes the hemisphere letter from the sign, so -33.9 becomes
         * "33.9000° S"; zero counts as north.
         */
        private fun formatLatitude(lat: Double): String {
            return StringBuilder()
                .append(decimalFormat.format(Math.abs(lat)))
                .append('\u00B0')
                .append(" ")
                .append(if (lat >= 0) "N" else "S")
                .toString()
        }

        /**
         * Same scheme as formatLatitude; zero counts as east.
         */
        private fun formatLongitude(lon: Double): String {
            return StringBuilder()
                .append(decimalFormat.format(Math.abs(lon)))
                .append('\u00B0')
                .append(" ")
                .append(if (lon >= 0) "E" else "W")
                .toString()
        }

        override fun format(latitude: Double, longitude: Double, sep: String): String {
            convert(latitude, longitude)
            // Reads the converted fields, not the parameters of the same name, so the output is in
            // the configured system, with latitude first.
            return joinCoords(appContext, this@DegreesFormatter.latitude, this@DegreesFormatter.longitude, sep)
        }

        companion object {
            const val maxFractionDigits = 8
        }
    }

    class DegMinFormatter(ctx: Context, prefRefSystem: String) : BaseCoordFormatter(ctx, prefRefSystem) {

        /**
         * A single DmsAngle instance is reused for both axes.
         */
        private val converter = DmsAngle(0.0)

        private fun formatDegMin(lat: Double, lon: Double, sep: String): String {
            // The latitude text has to be produced before setDecimal is called for the longitude,
            // because the converter holds only one value.
            converter.setDecimal(lat)
            val latText = converter.formatLatitude(DmsAngle.FormatType.DEGMIN)
            converter.setDecimal(lon)
            return latText + sep + converter.formatLongitude(DmsAngle.FormatType.DEGMIN)
        }

        override fun format(latitude: Double, longitude: Double, sep: String): String {
            convert(latitude, longitude)
            return formatDegMin(this.latitude, this.longitude, sep)
        }
    }

    class DegMinSecFormatter(ctx: Context, prefRefSystem: String) : BaseCoordFormatter(ctx, prefRefSystem) {

        private val converter = DmsAngle(0.0)

        private fun formatDegMinSec(lat: Double, lon: Double, sep: String): String {
            converter.setDecimal(lat)
            // Uses the steady-length DMS form for both axes, with the same single-converter
            // ordering as DegMinFormatter.
            val latText = converter.formatLatitude(DmsAngle.FormatType.DEGMINSEC_STEADY_LENGTH)
            converter.setDecimal(lon)
            return latText + sep +
                    converter.formatLongitude(DmsAngle.FormatType.DEGMINSEC_STEADY_LENGTH)
        }

        override fun format(latitude: Double, longitude: Double, sep: String): String {
            convert(latitude, longitude)
            return formatDegMinSec(this.latitude, this.longitude, sep)
        }
    }

    class MgrsFormatter : CoordinateFormatter() {

        private val mgrsConverter = MgrsConverter()

        override fun getCrsName(ctx: Context): String? = "MGRS"

        /**
         * Works on the raw input with no reprojection. IllegalArgumentException is caught first
         * and mapped to a fixed message; any other exception is returned as its errorText rather
         * than thrown.
         */
        override fun format(latitude: Double, longitude: Double, sep: String): String {
            return try {
                mgrsConverter.convert(latitude, longitude)
            } catch (ignore: IllegalArgumentException) {
                "MGRS: Out of range"
            } catch (e: Exception) {
                e.errorText()
            }
        }
    }

    class DecimalFormatter : BaseCoordFormatter {

        /**
         * At most two fraction digits and no grouping, so 500000.126 prints as "500000.13".
         */
        private val decimalFormat = DecimalFormat("##0.##")

        constructor(ctx: Context, srid: Int) : super(ctx, srid) {
            // Runs after the base init, so this description replaces the label built there; with
            // no transformer, or a null description, the string resource fallback is used.
            label = transformer?.getCrsDescription(ctx, srid) ?: ctx.getString(CommonStrings.fallbackCrsLabel)
        }

        constructor(ctx: Context, prefRefSystem: String) : this(ctx, AppUtils.epsgStringToCode(prefRefSystem))

        override fun getCrsName(ctx: Context): String? = label

        /**
         * Output is x then y, meaning longitude or easting comes before latitude, the reverse of
         * the degree formatters. Any exception during conversion becomes the returned text.
         */
        override fun format(latitude: Double, longitude: Double, sep: String): String {
            try {
                convert(latitude, longitude)
                val sb = StringBuilder(decimalFormat.format(this@DecimalFormatter.longitude))
                sb.append(sep).append(decimalFormat.format(this@DecimalFormatter.latitude))
                return sb.toString()
            } catch (ex: Exception) {
                return ex.errorText()
            }
        }
    }

    private class NztmFormatter(ctx: Context) : CoordinateFormatter() {

        companion object {
            private val mainlandBounds = BoundingBox(-8.0, 180.0, -53.0, 165.0)
            private val antimeridianBounds = BoundingBox(-8.0, -156.0, -53.0, -180.0)
        }

        /**
         * Obtained for every instance, unlike in the base class, because every in-bounds point is
         * projected.
         */
        private val projection: ProjectionRegistry = MapSettings.getSpecifics(ctx).projectionRegistry(ctx)
        private val decimalFormat = DecimalFormat("##0.##")
        private val outBuffer = DoubleArray(2)

        override fun getCrsName(ctx: Context): String? = "NZTM2000"

        override fun format(latitude: Double, longitude: Double, sep: String): String {
            // A point outside both boxes gets a fixed message and never reaches the projection;
            // transform itself is not wrapped in exception handling.
            return if (isInBounds(latitude, longitude)) {
                // Projects with the fixed code 2193, longitude first; the x result lands in
                // outBuffer[0] and is printed first.
                projection.transform(
                    2193,
                    longitude,
                    latitude,
                    outBuffer,
                    invert = false,
                    useCache = true)
                StringBuilder(decimalFormat.format(outBuffer[0])).append(sep).append(decimalFormat.format(outBuffer[1])).toString()
            } else {
                "NZTM: Out of bounds"
            }
        }

        /**
         * True when the point lies in either of the two boxes.
         */
        private fun isInBounds(lat: Double, lon: Double): Boolean {
            return if (mainlandBounds.contains(lat, lon))
                true
            else
                antimeridianBounds.contains(lat, lon)

        }
    }

    class UtmFormatter : CoordinateFormatter() {

        private val utmConverter = UtmConverter()

        override fun getCrsName(ctx: Context): String? = "UTM"

        /**
         * Like MgrsFormatter, this works on the raw input, maps IllegalArgumentException to a
         * fixed message and returns other errors as text.
         */
        override fun format(latitude: Double, longitude: Double, sep: String): String {
            return try {
                utmConverter.formatLatLon(latitude, longitude)
            } catch (ignore: IllegalArgumentException) {
                "UTM: Out of bounds"
            } catch (e: Exception) {
                e.errorText()
            }
        }
    }
}
