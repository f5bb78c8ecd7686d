/*
 * Describes the NSW base map tile layer. The constructor values go to TileCacheInfo, and this
 * class sets the minimum zoom to 2 and keeps bounds that start from the NSW preset. Tiles are
 * addressed with a zyx URL pattern. It is built from the configured server base URL or, when none
 * is set, the default tile URL.
 */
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
        minZoomLevel = 2
    }

    override var fallbackUrl: String? = "1fcffbd8-f53d-4e25-8487-a20a37f5ad94"

    private var bounds: BoundingBox = BoundsPresets.nswBounds()

    /**
     * Returns whatever setBounds last stored, so a replacement affects this instance only.
     */
    override fun computeBounds(): BoundingBox = bounds

    override fun setBounds(bounds: BoundingBox) {
        this.bounds = bounds
    }

    override fun createFallbackProvider(): OverlaySource {
        val prefs = serverInfo().baseUrl()

        // a configured base URL replaces the default one
        val url = prefs ?: "https://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Base_Map/MapServer/tile/"

        return TileUrlFactory.createUrlBuilder("zyx", url)
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(LayerIds.NSW_LAYER_INFO)
    }

    /**
     * A single annotation item wraps the source from createTileSource.
     */
    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(
                InfoItem.AnnotationItem(createTileSource(ctx))
        )
    }

}
