/*
 * Configures a street map layer for South Australia with fixed preset bounds. Its fallback source
 * is built from a WMTS capabilities document, and its info list has one annotation that links to
 * the service's legend page.
 */
package com.miberen.mapapp

import android.content.Context
import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource
import geo.BoundingBox

class SouthAustraliaStreetTiledMapLayer : OnlineTileLayer(
    MapSources.LayerIds.southAustraliaStreet,
    "southAusStreet",
    ".png",
    19,
    "au_sth_strt",
    "tile_oob_white_256.png"
) {
    private var fallbackUuid: String? = "54445bc3-68d8-4cbb-b600-e5bd354d5f63"

    init {
        tileSize = 3
    }

    private var _bounds: BoundingBox = BoundsPresets.getBoundsTwo()
    override fun computeBounds(): BoundingBox = _bounds

    override fun setBounds(bounds: BoundingBox) {
        _bounds = bounds
    }

    public override fun createFallbackProvider(): OverlaySource? {
        // fromUrl returns a nullable result. If no capabilities are obtained, the whole fallback
        // provider is null. Otherwise the capabilities are paired with the identifier
        // "default028mm". The builder uses default options here, whereas the topo layer asks for
        // computed zoom levels.
        return WmtsBuilder().fromUrl("https://basemap.geohub.sa.gov.au/server/rest/services/BaseMaps/StreetMapCased_wmas/MapServer/WMTS/1.0.0/WMTSCapabilities.xml")?.let {
            WmtsTileSource(WmtsConfig(it, "default028mm"))
        }
    }

    override var fallbackUrl: String?
        get() = fallbackUuid
        set(url) {
            fallbackUuid = url
        }

    /**
     * Uses the same source id as the topo layer, so both layers show the same source in their info
     * list.
     */
    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(MapSources.LayerIds.southAustraliaBaseMapSource)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        // The annotation pairs that source id with the legend page of the street service.
        return listOf(
            InfoItem.AnnotationItem(
                createTileSource(ctx),
                "https://basemap.geohub.sa.gov.au/server/rest/services/BaseMaps/StreetMapCased_wmas/MapServer/legend"
            )
        )
    }
}
