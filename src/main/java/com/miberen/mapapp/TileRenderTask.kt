/*
 * Asks the SecondaryCache renderer whether it can provide the tile into the file resolved under
 * rootDir, then reports the tile as downloaded or failed through the callback. The cancelled flag
 * is checked before each report, so a cancelled task stays silent.
 */
package com.miberen.mapapp

import com.miberen.mapapp.TileDownloadTask3.TileDownloadListener
import app.util.ErrorLog
import java.io.File

class TileRenderTask(
    tile: TileRequest,
    fRoot: File,
    private val renderer: SecondaryCache,
    callback: TileDownloadListener
) : TileDownloadTask3(tile, fRoot, callback) {

    override fun run() {
        try {
            // Checked again before each report, because cancellation can arrive while hasTile
            // runs.
            if (cancelled.get()) return

            val f = tile.resolveFile(rootDir)
            if (f == null) {
                if (!cancelled.get()) {
                    callback.onTileFailed(tile)
                }
                return
            }
            val success = renderer.hasTile(tile.tileX, tile.tileY, tile.zoom, f)
            if (success) {
                if (cancelled.get()) return
                // The file's length in bytes, narrowed to Int, is passed as the downloaded size.
                callback.onTileDownloaded(tile, f.length().toInt(), cachedSize)
            } else {
                if (cancelled.get()) return
                callback.onTileFailed(tile)
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            if (!cancelled.get()) {
                callback.onTileFailed(tile)
            }
        }
    }
}
