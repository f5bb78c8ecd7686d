/*
 * Runs one tile request against the layer's secondary cache and reports success or failure through
 * the provider. Whatever happens in run, the finally block removes the tile from the provider's
 * pending set.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.ErrorLog
import java.io.File

/**
 * Task that loads a single tile into the output file via the layer's cache storage
 * and reports the result to the callback.
 */
class TileDownloadTask(
    ctx: Context,
    private val retriever: ScaledTileProvider,
    tile: TileRequest,
    private val outFile: File,
    private val callback: TileLoadCallback
) : TileTask(tile) {

    /**
     * Created once per task. When the layer supplies no storage, run reports LoadFail.
     */
    private val tileWriter: SecondaryCache? = tile.tiledMapLayer.createCacheStorage(ctx)

    override fun run() {

        try {

            finished = true
            // A null writer yields false, and hasTile's boolean alone decides success.
            val res = tileWriter?.hasTile(tile.tileX, tile.tileY, tile.zoom, outFile) ?: false
            if (!isCancelled) {
                retriever.deliverResult(
                    callback,
                    if (res) TileLoadCallback.LoadResult.LoadSuccess else TileLoadCallback.LoadResult.LoadFail,
                    tile
                )
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            // Failures are logged, but no result is delivered after cancellation, not even
            // LoadFail.
            if (!isCancelled) {
                retriever.deliverResult(callback, TileLoadCallback.LoadResult.LoadFail, tile)
            }
        } finally {
            retriever.removePending(tile)
            finished = false
        }
    }
}
