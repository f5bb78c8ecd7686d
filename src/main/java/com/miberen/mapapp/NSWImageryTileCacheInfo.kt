/*
 * Describes the NSW imagery tile layer, with bounds that start from the NSW preset and can be
 * replaced through setBounds. createFallbackProvider has no default URL of its own. The configured
 * server base URL is required, and the !! makes a missing one throw. No minimum zoom is set here,
 * so the value from TileCacheInfo stands.
 */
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

    override var fallbackUrl: String? = "8406ad2c-d19c-4ad3-bf5c-dbdfb01d2bf9"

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
        // Uses the same layer info id as the NSW base map and topo layers.
        return TiledMapLayer.TileSourceInfo(LayerIds.NSW_LAYER_INFO)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(
                InfoItem.AnnotationItem(createTileSource(ctx))
        )
    }

}
