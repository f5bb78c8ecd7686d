/*
 * Describes the national base map layer read through WMTS. It uses a builder in FromMatrixID mode
 * and a WmtsConfig that names only the tile matrix set. A null result from reading the
 * capabilities makes createFallbackProvider return null. Bounds start from the Australia preset,
 * and the tile source info passes true as a second argument.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import layers.LayerIds
import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource

/**
 * National base map layer from Geoscience Australia, loaded through WMTS.
 */
class NationalBaseMapTileCacheInfo3 : OnlineTileLayer(
        LayerIds.AUS_BASE_MAP_WMTS,
        "AusBaseMapWMTS",
        ".png",
        16,
        "au_nm3"
) {
    override var fallbackUrl: String? = "441f95e9-2da6-4634-bdd5-33da35454f24"

    private var bounds: BoundingBox = BoundsPresets.australia()

    override fun computeBounds(): BoundingBox = bounds

    override fun setBounds(bounds: BoundingBox) {
        this.bounds = bounds
    }

    override fun createFallbackProvider(): OverlaySource? {
        // FromMatrixID mode is set here, while the topographic WMTS layer uses the builder with no
        // options.
        val wmtsCapabilitiesReader =
                WmtsBuilder(WmtsBuilder.Options(WmtsBuilder.Options.Mode.FromMatrixID))
                        .fromUrl("https://services.ga.gov.au/gis/rest/services/NationalBaseMap/MapServer/WMTS/1.0.0/WMTSCapabilities.xml")

        // No layer name is given, unlike the topographic WMTS layer, which names
        // Topographic_Base_Map.
        val config = WmtsConfig(
                wmtsCapabilitiesReader ?: return null,
                "GoogleMapsCompatible"
        )

        return WmtsTileSource(config)
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(LayerIds.GA_BASE_MAP_LAYER_INFO, true)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {

        return listOf(
                InfoItem.AnnotationItem(createTileSource(ctx))
        )

    }
}
