/*
 * Defines an online base map layer for Queensland with fixed preset bounds and a minimum zoom of
 * 4. Its fallback provider is built from a WMTS capabilities document. Its tile list holds one
 * annotation item that pairs the layer's tile source info with the map service address.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import layers.LayerIds
import com.miberen.mapapp.InfoItem.AnnotationItem
import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource

class QueenslandBaseMapLayer : OnlineTileLayer(
    LayerIds.QUEENSLAND_BASEMAP,
    "queensland_basemap",
    ".png",
    18,
    "au_qns_bm"
) {

    init {
        minZoomLevel = 4
    }

    override var fallbackUrl: String? = "625b0876-e06e-4d7f-a88d-48c7d0a5e710"

    private var mapInfo = BoundsPresets.queenslandBounds
    override fun computeBounds() = mapInfo

    /**
     * Bounds stay fixed to the preset, and calling this throws AbstractMethodError.
     */
    override fun setBounds(bounds: BoundingBox) {
        throw AbstractMethodError()
    }

    /**
     * Returns null when WmtsBuilder yields no capabilities, so callers must handle a missing
     * fallback.
     */
    override fun createFallbackProvider(): OverlaySource? {
        val caps =
            WmtsBuilder().fromUrl("https://gisservices.information.qld.gov.au/arcgis/rest/services/Basemaps/QldBase_Colour/MapServer/WMTS/1.0.0/WMTSCapabilities.xml")
        return caps?.let {
            WmtsTileSource(WmtsConfig(it, "GoogleMapsCompatible"))
        }
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo =
        TiledMapLayer.TileSourceInfo(LayerIds.QUEENSLAND_BASEMAP_INFO)

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(
            AnnotationItem(
                createTileSource(ctx),
                "https://gisservices.information.qld.gov.au/arcgis/rest/services/Basemaps/QldBase_Colour/MapServer"
            )
        )
    }
}
