/*
 * Describes an online tile layer with a replaceable key, bounds from getBoundsOne and an
 * annotation-only legend that points at GET_LOST_INFO.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox

class GetLostMapsTiledMapLayer : OnlineTileLayer(MapSources.LayerIds.GET_LOST, "getLost", ".jpg", 14, "au_gtlst", "tile_oob_white_256.png") {

    private var bounds: BoundingBox = BoundsPresets.getBoundsOne()

    private var layerKey = "f842b4fc-7e8a-4dbc-9b9d-136dafdea6e9"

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
     * Every call throws AbstractMethodError, so bounds never change.
     */
    override fun setBounds(bbox: BoundingBox) {
        throw AbstractMethodError()
    }

    fun getLayerKey(): String {
        return layerKey
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(MapSources.LayerIds.GET_LOST_INFO)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(InfoItem.AnnotationItem(createTileSource(ctx)))
    }
}
