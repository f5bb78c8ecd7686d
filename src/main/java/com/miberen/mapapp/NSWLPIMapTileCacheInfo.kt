/*
 * Describes the NSW LPI map tile layer, with a minimum zoom of 2 and bounds that start from the
 * NSW preset. Tiles come through a zyx URL builder on the configured base URL, which must be
 * non-null because of the !! in createFallbackProvider. Its tile source uses the LPI layer info id
 * rather than the shared NSW one.
 */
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
        minZoomLevel = 2
    }

    override var fallbackUrl: String? = "8efc16d7-a44c-4e60-b1d7-af8906f9cc57"

    private var bounds: BoundingBox = BoundsPresets.nswBounds()

    override fun computeBounds(): BoundingBox = bounds

    override fun setBounds(bounds: BoundingBox) {
        this.bounds = bounds
    }

    override fun createFallbackProvider(): OverlaySource {
        val url = serverInfo().baseUrl()!!

        return TileUrlFactory.createUrlBuilder("zyx", url)
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(LayerIds.NSW_LPI_LAYER_INFO)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(
                InfoItem.AnnotationItem(createTileSource(ctx))
        )
    }

}
