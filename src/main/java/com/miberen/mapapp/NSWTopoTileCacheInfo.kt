/*
 * Describes the NSW topographic tile layer, with bounds that start from the NSW preset and can be
 * replaced through setBounds. createFallbackProvider builds a zyx URL builder from the configured
 * base URL, or from the default URL when none is set. createTileList wraps the shared NSW layer
 * info in a single annotation item. No minimum zoom is set, so the value from TileCacheInfo
 * stands.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import layers.LayerIds

/**
 * NSW Topo layer.
 */
class NSWTopoTileCacheInfo : TileCacheInfo(
        LayerIds.NSW_TOPO,
        "NSWTopo",
        ".png",
        16,
        "au_nsw_tp",
        "https://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Topo_Map/MapServer/tile/"
) {

    override var fallbackUrl: String? = "0d8ee674-2582-46cb-ad11-5d7f5d282811"

    private var bounds: BoundingBox = BoundsPresets.nswBounds()

    override fun computeBounds(): BoundingBox = bounds

    override fun setBounds(bounds: BoundingBox) {
        this.bounds = bounds
    }

    override fun createFallbackProvider(): OverlaySource {
        val prefs = serverInfo().baseUrl()

        // a configured base URL replaces the default one
        val url = prefs ?: "https://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Topo_Map/MapServer/tile/"

        return TileUrlFactory.createUrlBuilder("zyx", url)
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(LayerIds.NSW_LAYER_INFO)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(
                InfoItem.AnnotationItem(createTileSource(ctx))
        )
    }

}
