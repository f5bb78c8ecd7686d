/*
 * Defines an online tile layer for land cover with tile caching turned off. Its tiles come from a
 * fallback provider that is built from a WMTS capabilities document. The info list holds an HTML
 * legend asset and an annotation for the tile source. The layer's bounds start from a preset and
 * can be replaced through setBounds.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import layerres.LayerIds
import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource

/**
 * Land cover map layer for Australia, configured from a WMTS capabilities document.
 */
class LandCoverMapLayer : OnlineTileLayer(
    LayerIds.land_cover,
    "auLandCover",  ".png",
    14,
    "xxx"
) {

    override var fallbackUrl: String? = "64cde668-9e1b-4d46-8ef9-4b3c3205e7b4"

    init {
        // Disabled in init, so it applies as soon as the layer is constructed.
        cacheEnabled = false
    }

    public override fun createTileSource(ctx: Context): TileSourceInfo {
        return TileSourceInfo(LayerIds.land_cover_source, true)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(
            InfoItem.AssetItem("legend_au_landcover.html"),
            InfoItem.AnnotationItem(createTileSource(ctx))
        )
    }

    override fun createFallbackProvider(): OverlaySource? {
        val options = WmtsBuilder.Options(WmtsBuilder.Options.Mode.FromMatrixID)
        val wmtsTC = WmtsBuilder(options).fromUrl("https://services.ga.gov.au/gis/rest/services/Land_Cover_WM/MapServer/WMTS/1.0.0/WMTSCapabilities.xml")
        // If the capabilities document cannot be loaded or parsed into a result, no fallback
        // provider is returned.
        return if (wmtsTC != null) {
            // Uses the tile matrix set with the identifier "GoogleMapsCompatible" from the
            // capabilities.
            val wmtsConfig = WmtsConfig(wmtsTC, "GoogleMapsCompatible")
            WmtsTileSource(wmtsConfig)
        } else {
            null
        }
    }

    /**
     * Starts from the first preset; computeBounds returns whatever setBounds last stored.
     */
    private var layerBounds = BoundsPresets.getBoundsOne()
    override fun computeBounds(): BoundingBox = layerBounds

    override fun setBounds(bounds: BoundingBox) {
        layerBounds = bounds
    }
}
