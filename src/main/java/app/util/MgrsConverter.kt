package app.util

import android.content.Context
import com.miberen.mapapp.R
import geo.CoordPair
import java.util.Locale
import kotlin.math.floor

/**
 * Military Grid Reference System (MGRS / USNG) on WGS84: UTM zone and band, the letters of the
 * 100 km square and easting/northing (1 m) within it, e.g. "55H CV 12345 67890". Built on
 * [UtmConverter].
 */
class MgrsConverter {

    /** Text between the parts of a formatted coordinate ("" for the compact form). */
    var separator = " "

    private val utm = UtmConverter()
    private val grid = GridCoord()
    private val bandBounds = DoubleArray(2)

    /** The MGRS text of [lat]/[lon]; [IllegalArgumentException] outside -80..84 degrees latitude. */
    fun format(lat: Double, lon: Double): String {
        utm.toUtm(lat, lon, grid)
        val zone = grid.zone
        val e100k = floor(grid.easting / 100000.0).toInt()
        val n100k = floor(grid.northing / 100000.0).toInt()
        val set = (zone - 1) % 3
        val col = COLUMN_SETS[set][e100k - 1]
        val rowIdx = (n100k + (if (zone % 2 == 0) 5 else 0)) % ROW_LETTERS.length
        val row = ROW_LETTERS[rowIdx]
        val e = floor(grid.easting - e100k * 100000.0).toInt().coerceIn(0, 99999)
        val n = floor(grid.northing - n100k * 100000.0).toInt().coerceIn(0, 99999)
        return String.format(Locale.US, "%d%s%s%c%c%s%05d%s%05d", zone, grid.latZone, separator, col, row, separator, e, separator, n)
    }

    fun convert(lat: Double, lon: Double): String = format(lat, lon)

    /** True if [text] is an MGRS coordinate that [parse] accepts. */
    fun isValid(text: String): Boolean {
        return try {
            parse(text, CoordPair())
            true
        } catch (e: Exception) {
            false
        }
    }

    fun getErrorMessage(ctx: Context): String = ctx.getString(R.string.mgrs_invalid)

    /**
     * Parses [text] (parts may be separated by blanks or not; 1 to 5 digits each for easting and
     * northing) and writes the position of the south-west corner of the given precision to
     * [latLon]. [IllegalArgumentException] for malformed text.
     */
    fun parse(text: String, latLon: CoordPair) {
        val m = PATTERN.matchEntire(text.trim().uppercase(Locale.US).replace(Regex("\\s+"), ""))
            ?: throw IllegalArgumentException("Not an MGRS coordinate: $text")
        val zone = m.groupValues[1].toInt()
        val band = m.groupValues[2]
        val colLetter = m.groupValues[3][0]
        val rowLetter = m.groupValues[4][0]
        val digits = m.groupValues[5]
        if (zone !in 1..60 || digits.length % 2 != 0) throw IllegalArgumentException("Not an MGRS coordinate: $text")

        val half = digits.length / 2
        val scale = Math.pow(10.0, (5 - half).toDouble())
        val e = if (half == 0) 0.0 else digits.substring(0, half).toDouble() * scale
        val n = if (half == 0) 0.0 else digits.substring(half).toDouble() * scale

        val set = (zone - 1) % 3
        val colIdx = COLUMN_SETS[set].indexOf(colLetter)
        if (colIdx < 0) throw IllegalArgumentException("Bad 100 km column letter in $text")
        val easting = (colIdx + 1) * 100000.0 + e

        var rowIdx = ROW_LETTERS.indexOf(rowLetter)
        if (rowIdx < 0) throw IllegalArgumentException("Bad 100 km row letter in $text")
        if (zone % 2 == 0) rowIdx = (rowIdx - 5 + ROW_LETTERS.length) % ROW_LETTERS.length
        var northing = rowIdx * 100000.0 + n

        // the row letters repeat every 2000 km: find the cycle that lies in the latitude band
        utm.lookupBandBounds(band, bandBounds)
        val bandSouth = bandBounds[0]
        val probe = CoordPair()
        utm.toUtm(bandSouth.coerceIn(-80.0, 84.0), (zone - 1) * 6 - 180 + 3.0, grid)
        val minNorthing = grid.northing
        while (northing < minNorthing - 100000.0) northing += 2_000_000.0

        grid.set(zone, band, easting, northing)
        utm.toLatLon(grid, probe)
        latLon.setLatLon(probe.latitude, probe.longitude)
    }

    private companion object {
        /** Column letters of the 100 km squares for zone sets 1/4, 2/5 and 3/6. */
        val COLUMN_SETS = arrayOf("ABCDEFGH", "JKLMNPQR", "STUVWXYZ")

        /** Row letters of the 100 km squares (a cycle of 2000 km). */
        const val ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV"

        val PATTERN = Regex("(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])(\\d{0,10})")
    }
}
