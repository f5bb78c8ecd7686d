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

    override fun setLayerKey(value: String) {
        layerKey = value
    }

    override fun getBounds(): BoundingBox {
        return bounds
    }

    /**
     * Every call throws AbstractMethodError, so bounds stay at the box set at construction.
     */
    protected fun setBounds(bbox: BoundingBox) {
        throw AbstractMethodError()
    }

    override fun getLayerKey(): String {
        return layerKey
    }

    override fun createLayerSpec(ctx: Context): TiledMapLayer.Options {
        return TiledMapLayer.Options(MapSources.LayerIds.GET_LOST_25K_INFO)
    }

    override fun getLegendItems(ctx: Context): List<InfoItem> {
        return listOf(InfoItem.AnnotationItem(createLayerSpec(ctx)))
    }
}
