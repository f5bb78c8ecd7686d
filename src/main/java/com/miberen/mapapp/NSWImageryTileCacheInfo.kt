package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import layers.LayerIds

/**
 * NSW imagery layer.
 */
class NSWImageryTileCacheInfo : TileCacheInfo(
        LayerIds.NSW_IMAGERY,
        "NSWImagery",
        ".png",
        18,
        "au_nsw_img",
        "https://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Imagery/MapServer/tile/"
) {

    override var layerId: String? = "8406ad2c-d19c-4ad3-bf5c-dbdfb01d2bf9"

    override var bounds: BoundingBox? = BoundsPresets.nswBounds()
        protected set

    override fun createTileSource(): OverlaySource {
        val url = serverInfo().baseUrl()!!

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
