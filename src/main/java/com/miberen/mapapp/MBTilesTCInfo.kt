/*
 * Serves tiles from an MBTiles SQLite database: loadTile checks availability and the layer bounds,
 * returns an out-of-bounds task with a placeholder image for tiles outside them, and otherwise
 * returns a TileLoadTask. The caller must hand that task its cache and callback through process
 * before run, which reads the bitmap, stores it in the cache and reports the outcome.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import app.util.ErrorLog

/**
 * Tile cache info for MB Tiles.
 */
class MBTilesTCInfo : MBTilesLayer() {
    /**
     * With no bounds set, every tile counts as in range.
     */
    override fun isTileInBounds(tileX: Long, tileY: Long, zoom: Int): Boolean {
        return savedBounds?.let { b -> tileIntersects(b, tileX, tileY, zoom) } ?: true
    }

    /**
     * Returns null when the layer is unavailable or no database is open, so the request gets no
     * task.
     */
    override fun createTileRequest(tile: TileRequest): TileOperation? {
        if (isInitialized()) {
            if (!isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
                return OobTiledMapLayer.OobTileLoadTask(getAppContext()!!, tile, "tile_oob_white_256.png")
            }
            database?.let { db ->
                return TileLoadTask(db, tile)
            }
        }
        return null
    }

    /**
     * Task loading the requested tile from the MBTiles database.
     *
     * @param database the database to retrieve the tile from.
     * @param tile the tile to load.
     */
    private class TileLoadTask(
        private val database: SQLiteDatabase,
        tile: TileRequest
    ) : TileOperation(tile) {

        private val tileReader = MbTilesStore()
        private lateinit var fsProvider: FileTileCache
        private lateinit var loadCallback: TileLoadCallback

        /**
         * Every path reports a result, and finally always calls onTileDone and clears
         * isInProgress; an OutOfMemoryError is reported separately from other failures.
         */
        override fun run() {
            try {
                finished = false
                val bitmap = tileReader.loadTileBitmapFor(database, tile)
                if (bitmap != null) {
                    fsProvider.cacheBitmap(tile, TileResult(bitmap))
                    fsProvider.dispatch(loadCallback, TileLoadCallback.LoadResult.LoadSuccess, tile)
                } else {
                    fsProvider.dispatch(loadCallback, TileLoadCallback.LoadResult.LoadFail, tile)
                }
            } catch (e: Exception) {
                ErrorLog.logException(e)
                fsProvider.dispatch(loadCallback, TileLoadCallback.LoadResult.LoadFail, tile)
            } catch (oom: OutOfMemoryError) {
                ErrorLog.logException(oom)
                fsProvider.failLoad(loadCallback, tile)
            } finally {
                fsProvider.onTaskFinished(tile)
                finished = true
            }
        }

        override fun process(fsProvider: FileTileCache, loadCallback: TileLoadCallback) {
            this.fsProvider = fsProvider
            this.loadCallback = loadCallback
        }
    }

}
