package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import layers.LayerIds

/**
 * NSW Base Map layer.
 */
class NSWBaseMapTileCacheInfo : TileCacheInfo(
        LayerIds.NSW_BASE_MAP,
        "NSWBaseMap",
        ".png",
        18,
        "au_nsw_bs",
        "https://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Base_Map/MapServer/tile/"
) {

    companion object {}

    init {
        setMinZoomLevel(2)
    }

    override var layerId: String? = "1fcffbd8-f53d-4e25-8487-a20a37f5ad94"

    override var bounds: BoundingBox? = BoundsPresets.nswBounds()
        protected set

    override fun createTileSource(): OverlaySource {
        val prefs = serverInfo().baseUrl()

        // a configured base URL replaces the default one
        val url = prefs ?: "https://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Base_Map/MapServer/tile/"

        return TileUrlProviderFactory.create("zyx", url)
    }

    override fun createMapLayer(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(LayerIds.NSW_LAYER_INFO)
    }

    override fun createOverlays(ctx: Context): List<MapAnnotations.AnnotationItem> {
        return listOf(
                MapAnnotations.AnnotationItem(createMapLayer(ctx))
        )
    }

}
