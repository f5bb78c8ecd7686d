/*
 * Copies a binary grid of 16-bit values from the app assets into the external cache dir and
 * bilinearly interpolates between grid nodes for a latitude and longitude. Loading runs once from
 * the constructor and reports through the callback and the state property. Until loading succeeds
 * dataFile is null, and both readers return 0.0.
 */
package app.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Provider for the DAC height data file.
 *
 * @param ctx The context.
 * @param dacAssetName The name for the asset file of the DAC file.
 * @param cb Callback to receive the load result.
 */
class ElevationProvider(ctx: Context, dacAssetName: String = "WW15MGH.DAC", cb: (result: LoadResult) -> Unit) {

    class LoadResult(val success: Boolean, val errorMessage: String? = null)

    private var dataFile: RandomAccessFile? = null

    var state: LoadResult? = null
        private set

    /**
     * When a cached copy exists, it is opened at once and cb runs inside the constructor, before
     * the caller holds the instance. Otherwise the copy runs on the IO dispatcher and cb runs
     * later on the main thread, with state null until then. Any exception during the copy or the
     * open is reported as a failed LoadResult carrying its message.
     */
    init {
        val f = File(ctx.externalCacheDir, dacAssetName)
        if (!f.exists()) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // Copy the asset into the cache dir first
                    withContext(Dispatchers.IO) {
                        val tmp = File(ctx.externalCacheDir, "$dacAssetName.tmp")
                        FileOutputStream(tmp).use {
                            ctx.assets.open(dacAssetName).use { instream ->
                                instream.copyTo(it)
                            }
                        }
                        if (!tmp.renameTo(f)) throw IOException("Could not rename $tmp")
                    }
                    dataFile = RandomAccessFile(f, "r")
                    updateState(LoadResult(true), cb)
                } catch (e: Exception) {
                    updateState(LoadResult(false, errorMessage = e.message), cb)
                }
            }
        } else {
            dataFile = RandomAccessFile(f, "r")
            updateState(LoadResult(true), cb)
        }
    }

    private fun updateState(result: LoadResult, cb: (result: LoadResult) -> Unit) {
        state = result
        cb(result)
    }

    fun interpolateElevation(lat: Double, lon: Double): Double {
        if (dataFile == null) return 0.0

        val GRID_SIZE = 0.25
        // Rows count south from latitude 90 and columns east from longitude 0, in steps of 0.25.
        // Example: lat 10.1 and lon 20.3 give row 319, col 81, a node at lat 10.25 and lon 20.25,
        // x0 0.2 and y0 0.6.
        var row = ((90.0 - lat) / GRID_SIZE).toInt()
        // South pole uses the last full row
        if (lat <= -90.0) {
            row = 719
        }
        var col = (lon / GRID_SIZE).toInt()

        val row_next = row + 1
        var col_next = col + 1

        // Wrap around at the date line
        if (lon >= 360.0 - GRID_SIZE) {
            col = 1439
            col_next = 0
        }

        val y = 90.0 - row * GRID_SIZE
        val x = col * GRID_SIZE

        val q11 = readElevation(row, col)
        val q21 = readElevation(row_next, col)
        val q22 = readElevation(row_next, col_next)
        val q12 = readElevation(row, col_next)

        val x0 = (lon - x) / GRID_SIZE
        val y0 = (y - lat) / GRID_SIZE

        val x1 = 1 - x0
        val y1 = 1 - y0

        // The four corner weights are products of x0, y0 and their complements, and they sum to 1.
        // The blended stored value is divided by 100.
        return ((x1 * y0 * q21) + (y0 * x0 * q22) + (x0 * y1 * q12) + (x1 * y1 * q11)) / 100.0
    }

    fun readElevation(row: Int, col: Int): Double {
        if (dataFile == null) return 0.0

        val RECORD_LENGTH = 2880
        val WORD_LENGTH = 2
        // Each row spans 2880 bytes of 2-byte words, so row 1, col 3 starts at byte 2886. seek and
        // readShort share one file pointer, so calls must not overlap across threads.
        val offset = (row * RECORD_LENGTH) + (col * WORD_LENGTH)
        dataFile!!.seek(offset.toLong())
        val h = dataFile!!.readShort()
        return h.toDouble()
    }
}
