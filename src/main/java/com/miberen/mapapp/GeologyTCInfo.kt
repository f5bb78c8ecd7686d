/*
 * Describes a cached online geology layer whose tiles come from a zyx-scheme source, preferring
 * the cache manager's base URL over the fixed service address. Its key can be replaced, its bounds
 * are fixed, and its legend pairs an annotation with a link to the service legend.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox

open class GeologyTCInfo :
    CachedTiledMapLayer(MapSources.LayerIds.GEOLOGY_AUS, "GeologyAUS", ".png", 11, "au_glgy", "http://services.ga.gov.au/site_1/rest/services/GA_Surface_Geology/MapServer/tile/") {

    companion object {}

    private var layerKey = "67ff3cfb-db60-458d-a18c-e564595f42b7"

    /** The layer's uuid is its key. */
    override var fallbackUrl: String?
        get() = getLayerKey()
        set(value) { if (value != null) setLayerKey(value) }

    init {
        tileSize = 3
    }

    private var bounds: BoundingBox = BoundsPresets.getBoundsOne()

    /**
     * Replaces the default layerKey; getLayerKey returns whatever was set last.
     */
    fun setLayerKey(value: String) {
        layerKey = value
    }

    override fun computeBounds(): BoundingBox {
        return bounds
    }

    /**
     * Every call throws AbstractMethodError, so bounds keep the getBoundsOne value.
     */
    override fun setBounds(bbox: BoundingBox) {
        throw AbstractMethodError()
    }

    override fun createTileSource(): OverlaySource {
        return TileUrlFactory.createUrlBuilder("zyx", cacheManager.tileUrl ?:
        "http://services.ga.gov.au/site_1/rest/services/GA_Surface_Geology/MapServer/tile/")
    }

    fun getLayerKey(): String {
        return layerKey
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(MapSources.LayerIds.GEOLOGY_AUS_INFO)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(InfoItem.AnnotationItem(createTileSource(ctx)),
            InfoItem.LinkItem("http://services.ga.gov.au/site_1/rest/services/GA_Surface_Geology/MapServer/legend"))
    }
}
