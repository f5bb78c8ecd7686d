/*
 * Map layer that serves tiles from a local OverlaySource, created once the TileServerLoader
 * reports ready. Whether the layer is enabled follows the loader's readiness, and prefetching is
 * delegated to the loader. Tile paths are built only while the local source exists and the tile
 * lies within the bounds.
 */
package com.miberen.mapapp

import android.content.Context

/**
 * A map layer that can additionally serve tiles from a local [OverlaySource].
 *
 * @param localCacheName the name of the tile cache location.
 * @param imgFileExt the file extension to be used with the cache files. eg. 'jpg', 'png', ...
 * @param atlId the ID passed on to the [TileServerLoader].
 */
abstract class CachedTiledMapLayer(
    tileSize: Int,
    localCacheName: String,
    imgFileExt: String,
    srid: Int,
    private val atlId: String,
    lsaName: String?
) : OobTiledMapLayer("", tileSize, localCacheName, imgFileExt, srid), TileCacheContract {

    private var useLocal: Boolean = true
    private var localLayer: OverlaySource? = null
    /**
     * Built at construction and given this layer, atlId and lsaName.
     */
    protected val cacheManager: TileServerLoader = TileServerLoader(this, atlId, lsaName)

    override val isEnabled: Boolean get() {
        return cacheManager.isReady
    }

    override fun onLoaded() {
        localLayer = createTileSource()
    }

    /**
     * Returns null until onReady has created the local source, and also for any tile outside the
     * bounds.
     */
    open override fun buildTilePath(zoom: Long, col: Long, row: Int): String? {
        val ls = localLayer
        return if (ls != null && isTileInBounds(zoom, col, row)) {
            localLayer?.buildTileUrl(zoom, col, row)
        } else null
    }

    override fun prefetch(ctx: Context, callback: TiledMapLayer.TileLoadListener): Boolean {
        return cacheManager.load(ctx, callback)
    }

    override fun reportError(errMsg: String?) {
        // The local source is recreated only when the loader still has a non-blank tile URL.
        // Otherwise the error has no effect here.
        val tmpUrl = cacheManager.tileUrl
        if (tmpUrl != null && !tmpUrl.isBlank()) {
            localLayer = createTileSource()
        }
    }

    /**
     * Creates the local [OverlaySource] of this layer.
     */
    abstract fun createTileSource(): OverlaySource
}
