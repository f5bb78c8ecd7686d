/*
 * Configures a topographic layer for South Australia with fixed preset bounds. Its fallback source
 * is built from a WMTS capabilities document, and its info list has one annotation that links to
 * the topographic legend page.
 */
package com.miberen.mapapp

import android.content.Context
import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource
import geo.BoundingBox

class SouthAustraliaTopoTiledMapLayer : OnlineTileLayer(MapSources.LayerIds.southAustraliaTopo, "southAusTopo",
        ".png", 19, "au_sth_topo", "tile_oob_white_256.png") {

    private var fallbackUuid: String? = "43cd8e6b-2e11-4335-bfcc-ba7aa582a283"

    init {
        tileSize = 2
    }

    private var _bounds: BoundingBox = BoundsPresets.getBoundsTwo()
    override fun computeBounds(): BoundingBox = _bounds

    override fun setBounds(bounds: BoundingBox) {
        _bounds = bounds
    }

    override fun createFallbackProvider(): OverlaySource? {
        // Unlike the street layer, the builder is told to compute EPSG:3857 (Web Mercator) zoom
        // levels instead of using default options.
        val wmtsBuilder = WmtsBuilder(WmtsBuilder.Options(WmtsBuilder.Options.Mode.CalcEPSG3857ZoomLevels))
        // A null result from fromUrl makes the whole fallback provider null. Otherwise the layer
        // is configured with the identifier "default028mm".
        return wmtsBuilder.fromUrl("https://basemap.geohub.sa.gov.au/server/rest/services/BaseMaps/Topographic_wmas/MapServer/WMTS/1.0.0/WMTSCapabilities.xml")?.let {
            WmtsTileSource(WmtsConfig(it, "default028mm"))
        }
    }

    override var fallbackUrl: String?
        get() = fallbackUuid
        set(url) {
            fallbackUuid = url
        }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        // Shares its source id with the street layer.
        return TiledMapLayer.TileSourceInfo(MapSources.LayerIds.southAustraliaBaseMapSource)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        // The annotation pairs that source id with the topographic service's legend page.
        return listOf(InfoItem.AnnotationItem(createTileSource(ctx), "https://basemap.geohub.sa.gov.au/server/rest/services/BaseMaps/Topographic_wmas/MapServer/legend"))
    }
}
