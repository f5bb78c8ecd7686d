/*
 * Describes a topographic base map layer read through WMTS. createFallbackProvider fetches the
 * capabilities document. If the builder yields null, the method returns null, so callers must cope
 * with a layer that has no source. Otherwise it selects the GoogleMapsCompatible tile matrix set
 * and the Topographic_Base_Map layer. Bounds start from the Australia preset, and there is no
 * fallbackUrl override.
 */
package com.miberen.mapapp

import android.content.Context
import annotations.Tagged
import geo.BoundingBox
import layers.LayerIds
import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource

/**
 * Topographic base map layer from Geoscience Australia, loaded through WMTS.
 */
@Tagged
class NationalBaseMapTileCacheInfo2 : OnlineTileLayer(
        LayerIds.AUS_BASE_MAP_TILE,
        "AusBaseMapTile",
        ".jpg",
        12,
        "au_nm_ct"
) {

    private var bounds: BoundingBox = BoundsPresets.australia()

    override fun computeBounds(): BoundingBox = bounds

    override fun setBounds(bounds: BoundingBox) {
        this.bounds = bounds
    }

    override fun createFallbackProvider(): OverlaySource? {
        val wmtsCapabilitiesReader =
                WmtsBuilder().fromUrl("https://services.ga.gov.au/gis/rest/services/Topographic_Base_Map/MapServer/WMTS/1.0.0/WMTSCapabilities.xml")

        // The elvis return leaves the method before any config is built when the capabilities
        // could not be read.
        val config = WmtsConfig(
                wmtsCapabilitiesReader ?: return null,
                "GoogleMapsCompatible",
                "Topographic_Base_Map"
        )
        return WmtsTileSource(config)
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(LayerIds.GA_TOPO_LAYER_INFO)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {

        // The annotation item carries a separate WMS server address alongside the topographic
        // layer info.
        return listOf(
                InfoItem.AnnotationItem(
                        createTileSource(ctx),
                        "http://www.ga.gov.au/gis/rest/services/topography/National_Map_Basemap_WM/MapServer/WMSServer"
                )
        )

    }
}
