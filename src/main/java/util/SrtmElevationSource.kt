package util

import geo.GeoPoint2
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Reads elevations (meters) from SRTM `.hgt` tiles (e.g. `S34E151.hgt`: 1x1 degree, big-endian 16 bit
 * samples, rows from north to south, 1201 or 3601 samples a side) in a cache directory. Tiles stay
 * open until [clear].
 */
class SrtmElevationSource {

    private val openTiles = HashMap<File, RandomAccessFile>()

    /**
     * The elevation at [p] from the tile in [cacheDir]; 0.0 where the tile is missing or has no data.
     */
    @Synchronized
    fun getElevation(cacheDir: File, p: GeoPoint2): Double {
        val lat = p.latitude
        val lon = p.longitude
        val latBase = floor(lat).toInt()
        val lonBase = floor(lon).toInt()
        val name = String.format(
            Locale.US, "%s%02d%s%03d.hgt",
            if (latBase < 0) "S" else "N", abs(latBase),
            if (lonBase < 0) "W" else "E", abs(lonBase)
        )
        val file = File(cacheDir, name)
        return try {
            val raf = openTiles[file] ?: run {
                if (!file.isFile) return 0.0
                RandomAccessFile(file, "r").also { openTiles[file] = it }
            }
            val size = sqrt(raf.length() / 2.0).toInt()
            if (size < 2) return 0.0
            val row = ((latBase + 1 - lat) * (size - 1)).roundToInt().coerceIn(0, size - 1)
            val col = ((lon - lonBase) * (size - 1)).roundToInt().coerceIn(0, size - 1)
            raf.seek((row.toLong() * size + col) * 2)
            val value = raf.readShort().toInt()
            if (value == -32768) 0.0 else value.toDouble()
        } catch (e: IOException) {
            0.0
        }
    }

    /** Closes the open tiles. */
    @Synchronized
    fun clear() {
        for (raf in openTiles.values) {
            try {
                raf.close()
            } catch (_: IOException) {
            }
        }
        openTiles.clear()
    }
}
