/*
 * Defines a tiled map layer whose bounds are stored as given and returned unchanged by
 * computeBounds, starting from a preset. Its fallback tile provider is built from a remote WMTS
 * capabilities document. Its info list holds a single bundled legend page.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import layers.LayerIds
import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource

/**
 * Australian surface hydrology layer backed by a WMTS service.
 */
class HydrologyTiledMapLayer :
    OnlineTileLayer(LayerIds.ausHydrology, "AusHydrology", ".png", 16, "au_hydro") {

    private var bounds: BoundingBox = BoundsPresets.boundsOne
    override var fallbackUrl: String? = "18f5b7ed-b044-4ac0-a478-ce40445e3888"

    override fun setBounds(b: BoundingBox) {
        bounds = b
    }

    override fun computeBounds(): BoundingBox {
        return bounds
    }

    /**
     * Fetches the capabilities document. If the builder returns null, no fallback provider is
     * produced. Otherwise a tile source is built from a config named "GoogleMapsCompatible".
     */
    override fun createFallbackProvider(): OverlaySource? {
        val url = "https://services.ga.gov.au/gis/rest/services/Surface_Hydrology/MapServer/WMTS/1.0.0/WMTSCapabilities.xml"
        val caps = WmtsBuilder().fromUrl(url)
        return caps?.let {
            val config = WmtsConfig(it, "GoogleMapsCompatible")
            WmtsTileSource(config)
        }
    }

    override fun createTileList(ctx: Context): List<InfoItem>? {
        return listOf(
            InfoItem.AssetItem("legend_au_hydrology.html")
        )
    }
}
