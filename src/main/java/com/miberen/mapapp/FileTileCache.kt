/*
 * Loads map tiles in the background. loadTile asks the tile's layer for a task and drops any URL
 * that is already pending. Otherwise it gives the task this cache and the callback, then runs it
 * on a pool of three threads. Tasks store bitmaps through cacheBitmap, report through dispatch or
 * failLoad, and must call onTaskFinished to free the URL for later requests.
 */
package com.miberen.mapapp

import com.miberen.mapapp.TileLoadCallback.LoadResult
import com.miberen.mapapp.TileLoadCallback.LoadResult.LoadFail
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FileTileCache(private val memCache: TileMemoryCache, val sdCardRoot: File, val appCacheRoot: File) {
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)
    private val pending = HashSet<String?>()

    /**
     * Tiles from a layer that is not cacheable are looked up under appCacheRoot; all other tiles
     * are looked up under sdCardRoot.
     */
    private fun rootFor(tile: TileRequest) = if (tile.tiledMapLayer.isNotCacheable) appCacheRoot else sdCardRoot

    fun fileFor(tile: TileRequest): File? =
            tile.findExistingFile(rootFor(tile))

    fun failLoad(callback: TileLoadCallback, tile: TileRequest) {
        // The whole memory cache is emptied before the failure is reported, which frees memory
        // after an OutOfMemoryError.
        memCache.clear()
        callback.onRetrieved(LoadFail, tile)
    }

    fun loadTile(tile: TileRequest, callback: TileLoadCallback) {
        val task = tile.tiledMapLayer.createTileRequest(tile)
        // add returns false for a URL already in the set, so a duplicate request is silently
        // dropped. Null URLs all share one slot.
        if (task != null && synchronized(pending) { pending.add(tile.url) }) {
            // process must run before execute, so the task has its cache and callback when run
            // starts.
            task.process(this, callback)
            executor.execute(task)
        }
    }

    fun cacheBitmap(tile: TileRequest, bmp: TileResult) {
        memCache.put(tile.url, bmp)
    }

    fun onTaskFinished(tile: TileRequest) {
        synchronized(pending) {
            pending.remove(tile.url)
        }
    }

    fun dispatch(callback: TileLoadCallback, msg: LoadResult, tile: TileRequest) =
            callback.onRetrieved(msg, tile)
}
