/*
 * Base for tile layers that build no tile paths or file names and need no preparation: both
 * lookups return null and prepare reports ready at once. The init block marks every such layer
 * uninitialized and non-cacheable. FileLayerConfig carries an asset name and bounds into a
 * LayerConfig whose first argument is empty.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox

/**
 * Abstract base class for simple tile layers
 *
 */
abstract class BaseTileLayer protected constructor(oobTileAssetName: String = "tile_oob_256.png") : OobTiledMapLayer(oobTileAssetName) {

    /**
     * The bounds initializer below reads this right after it is set to null, so a new layer's
     * bounds always start as BoundingBox.createDefault() until reassigned.
     */
    protected var savedBounds: BoundingBox? = null

    init {
        uninitialized = true
        isCacheable = false
    }

    /**
     * Bounds of the layer, the saved bounds if set, else the default bounding box.
     */
    override fun computeBounds(): BoundingBox = savedBounds ?: BoundingBox.createDefault()

    override fun setBounds(bounds: BoundingBox) {
        savedBounds = bounds
    }

    override fun buildTilePath(x: Long, invertedY: Long, zoomLevel: Int): String? {
        return null
    }

    override fun prefetch(ctx: Context, callback: TiledMapLayer.TileLoadListener): Boolean {
        // by default basic layers are ready to go...
        return true
    }

    override fun getTileCacheFile(x: Long, y: Long, z: Int): String? {
        return null
    }

    /**
     * Config for a simple file based layer
     */
    class FileLayerConfig(
        val assetName: String?,
        private val bbox: BoundingBox,
        label: String,
        localCacheName: String?,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int = 256,
        private val extra: String? = null
    ) : TiledMapLayer.LayerConfig("", label, null, localCacheName, minZoom, maxZoom, tileSize, false, false)

}
