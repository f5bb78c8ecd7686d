/*
 * Online tile layer that serves zoom levels below 11 from a MiberenSMMTileCacheInfo and levels 11
 * and up through the inherited OnlineTileLayer logic, for both tile URLs and cache file names. The
 * uuid constructor argument is exposed as fallbackUrl. prefetch runs the cache info's prefetch
 * first and starts the inherited prefetch once that reports either success or an error.
 */
package com.miberen.mapapp

import android.content.Context

abstract class SmmTileLayer(id: Int, localCacheName: String, imgFileExt: String, tileSizePx: Int, atlId: String, uuid: String?) : OnlineTileLayer(id, localCacheName, imgFileExt, tileSizePx, atlId) {
    override var fallbackUrl: String? = uuid
    private val cacheInfo = MiberenSMMTileCacheInfo()

    // zoom levels below 11 are served by the SMM tile cache info
    override fun getTileUrl(x: Long, y: Long, zoomLevel: Int): String? {
        return when {
            zoomLevel < 11 -> {
                cacheInfo.getTileUrl(x, y, zoomLevel)
            }
            else -> {
                super.getTileUrl(x, y, zoomLevel)
            }
        }
    }

    override fun getTileCacheFile(x: Long, y: Long, zoomLevel: Int): String? {
        return when {
            // Zoom 10 uses the cache info's file name, while zoom 11 uses the inherited one.
            zoomLevel < 11 -> {
                cacheInfo.getTileCacheFile(x, y, zoomLevel)
            }
            else -> {
                super.getTileCacheFile(x, y, zoomLevel)
            }
        }
    }

    /**
     * Returns true at once, before either prefetch has finished. The caller's listener is passed
     * only to the inherited prefetch, which starts after each result the cache info reports.
     */
    override fun prefetch(ctx: Context, callback: TiledMapLayer.TileLoadListener): Boolean {
        cacheInfo.prefetch(ctx, object : TiledMapLayer.TileLoadListener {
            override fun onTileError(tcInfo: TiledMapLayer, errCode: TiledMapLayer.TileLoadListener.LoadError, text: String?) {
                super@SmmTileLayer.prefetch(ctx, callback)
            }

            override fun onTileLoaded(tcInfo: TiledMapLayer, text: String?) {
                super@SmmTileLayer.prefetch(ctx, callback)
            }
        })
        return true
    }

    companion object
}
