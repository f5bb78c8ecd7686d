package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import layers.LayerIds

/**
 * NSW LPI map layer.
 */
class NSWLPIMapTileCacheInfo : TileCacheInfo(
        LayerIds.NSW_LPI_MAP,
        "NSWLPIMap",
        ".png",
        19,
        "au_nsw_sx",
        "https://maps3.six.nsw.gov.au/arcgis/rest/services/sixmaps/LPIMap/MapServer/tile/"
) {

    init {
        setMinZoomLevel(2)
    }

    override var layerId: String? = "8efc16d7-a44c-4e60-b1d7-af8906f9cc57"

    override var bounds: BoundingBox? = BoundsPresets.nswBounds()
        protected set

    override fun createTileSource(): OverlaySource {
        val url = serverInfo().baseUrl()!!

        return TileUrlProviderFactory.create("zyx", url)
    }

    override fun createMapLayer(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(LayerIds.NSW_LPI_LAYER_INFO)
    }

    override fun createOverlays(ctx: Context): List<MapAnnotations.AnnotationItem> {
        return listOf(
                MapAnnotations.AnnotationItem(createMapLayer(ctx))
        )
    }

}
