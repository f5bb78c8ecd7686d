/*
 * Serves map tiles from an in-memory cache keyed by the tile URL. Any miss goes to a TileCallback
 * that is built with the same cache instance and reports through the configured load callback. On
 * a miss getTile returns null and only queues the request. Most other methods forward straight to
 * the loader, and shutdown also empties the cache.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.ErrorLog

/**
 * Tile provider that serves tiles from a memory cache and requests missing ones through a TileCallback.
 */
class MemoryBackedTileCache(private val config: CachingMapTileProvider.Config,
                            private val memoryCache: TileMemoryCache = TileMemoryCache(config.capacity)) :
        MapTileProvider {

    /**
     * The loader gets twice the cache capacity; for example, a capacity of 50 passes 100.
     */
    private val poolSize = config.capacity * 2

    private var enabled = false

    private val appContext: Context = config.context.applicationContext

    private val tileLoader: TileCallback = TileCallback(appContext, config, memoryCache, poolSize)

    private fun fetchTile(context: Context, tile: TileRequest) {
        // Exceptions from queuing a request are logged and swallowed, so getTile still returns
        // null instead of throwing.
        try {
            tileLoader.requestTile(tile, config.tileLoadCallback)
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
    }

    override fun isEnabled(): Boolean = enabled

    override fun onZoomChanged(startX: Long, startY: Long, endZoom: Int) {
        tileLoader.onZoomChanged(startX, startY, endZoom)
    }

    override fun clearMemoryCache() {
        memoryCache.clear()
    }

    override fun getTile(ctx: Context, tile: TileRequest): TileResult? {
        val k = tile.url

        var tileResult: TileResult? = memoryCache.get(k)
        if (tileResult != null) return tileResult

        fetchTile(ctx, tile)

        return null
    }

    override fun release() {
        tileLoader.release()
    }

    override fun getPendingTiles(): MutableCollection<TileRequest> = tileLoader.getPendingTiles()

    override fun setSuspended(suspended: Boolean) {
        tileLoader.setSuspended(suspended);
    }

    override fun getPendingRequestsCount(): Int =
        tileLoader.getPendingRequestsCount()

    /**
     * Synchronized so that the loader's state and the local flag change together.
     */
    @Synchronized
    override fun setEnabled(enabled: Boolean) {
        tileLoader.setEnabled(enabled)
        this.enabled = enabled
    }

    override fun shutdown() {
        tileLoader.shutdown()
        memoryCache.clear()
    }
}
