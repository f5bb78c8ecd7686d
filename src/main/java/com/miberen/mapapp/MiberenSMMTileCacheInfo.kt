/*
 * Layer that switches source by zoom. Below 13, tile URLs and cache files come from the inherited
 * loader-driven source. At 13 and above they come from an embedded NatMapTopo100kMapLayer, whose
 * cache files are used only for tiles within its bounds. prefetch starts both loads but reports
 * only the inherited one to the caller.
 */
package com.miberen.mapapp

import android.content.Context
import layers.LayerIds
import app.util.ErrorLog

/**
 * Definition of the NatMap tile cache.
 */
class MiberenSMMTileCacheInfo : AtlTileCacheInfo(
    LayerIds.natMapTopo,
    "NatMapTopo",
    ".jpg",
    14,
    true,
    TiledMapLayer.bytesToString(byteArrayOf(99, 50, 49, 116)),
) {

    /**
     * Serves zoom 13 and above; failures from its own prefetch are only logged.
     */
    private val topo100kLayer = NatMapTopo100kMapLayer()

    private var maxTileBytes = 0

    override var fallbackUrl: String? = "092fda7c-d92d-4fae-a7e4-8be39e40cb9b"

    init {
        // maxCacheSize returns this value, 32768, in place of the field's initial 0.
        maxTileBytes = 32768
    }

    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        // Example: zoom 12 uses the inherited tileSource, while zoom 13 or 14 goes to
        // topo100kLayer.
        return if (zoomLevel < 13) {
            super.getTileUrl(tileX, tileY, zoomLevel)
        } else topo100kLayer.getTileUrl(tileX, tileY, zoomLevel)
    }

    /* Overwrite */
    override fun prefetch(ctx: Context, callback: TiledMapLayer.TileLoadListener): Boolean {
        topo100kLayer.prefetch(ctx, object : TiledMapLayer.TileLoadListener {
            override fun onTileLoaded(tcInfo: TiledMapLayer, url: String?) {

            }

            override fun onTileError(tcInfo: TiledMapLayer, errCode: TiledMapLayer.TileLoadListener.LoadError, msg: String?) {
                ErrorLog.logMessage(msg)
            }

        })
        // The secondary prefetch is started first and not awaited. The result returned, and every
        // callback, comes from the inherited loader.
        return super.prefetch(ctx, callback)
    }

    override val maxCacheSize: Int
        get() = maxTileBytes

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(LayerIds.natMapTopoAttribution)
    }

    override fun getTileCacheFile(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return if (zoomLevel < 13) {
            super.getTileCacheFile(tileX, tileY, zoomLevel)
        } else {
            // Out-of-bounds tiles at zoom 13 and above yield null, which buildTilePath turns into
            // an empty path.
            if (topo100kLayer.isTileInBounds(tileX, tileY, zoomLevel)) {
                topo100kLayer.getTileCacheFile(tileX, tileY, zoomLevel)
            } else null
        }
    }

    override fun createTileList(ctx: Context): List<InfoItem>? {
        return listOf(InfoItem.AnnotationItem(createTileSource(ctx)))
    }
}
