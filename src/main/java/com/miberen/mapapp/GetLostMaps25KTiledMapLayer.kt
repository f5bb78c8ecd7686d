/*
 * Describes an online tile layer with a replaceable key, fixed bounds and an annotation-only
 * legend that points at the GET_LOST_25K_INFO id.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox

class GetLostMaps25KTiledMapLayer :
    OnlineTileLayer(MapSources.LayerIds.GET_LOST_25K, "getLost25k", ".jpg", 15, "au_gtlst25k", "tile_oob_white_256.png") {

    private var bounds: BoundingBox = BoundingBox(-28.109616, 153.703293, -39.264689, 140.96113)

    private var layerKey = "572ee842-5790-4041-87a5-6d6a95ffa65e"

    /** The layer's uuid is its key. */
    override var fallbackUrl: String?
        get() = getLayerKey()
        set(value) { if (value != null) setLayerKey(value) }

    fun setLayerKey(value: String) {
        layerKey = value
    }

    override fun computeBounds(): BoundingBox {
        return bounds
    }

    /**
     * Every call throws AbstractMethodError, so bounds stay at the box set at construction.
     */
    override fun setBounds(bbox: BoundingBox) {
        throw AbstractMethodError()
    }

    fun getLayerKey(): String {
        return layerKey
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(MapSources.LayerIds.GET_LOST_25K_INFO)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(InfoItem.AnnotationItem(createTileSource(ctx)))
    }
}
