/*
 * Describes an online tile layer for Tasmanian imagery; its bounds start from the Tasmania preset
 * and can be replaced through setBounds, and its fallback provider is a WMTS tile source built
 * from a remote capabilities document.
 */
package com.miberen.mapapp

import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource
import geo.MapBounds
import layer.LayerIds

/**
 * Tasmania Imagery
 */
class TasmaniaImageryTCInfo : OnlineTileLayer(
    LayerIds.TASMANIA_IMAGERY,
    "TasmaniaImagery",
    ".png",
    18,
    "au_tas_img"
) {


    init {
        tileSize = 5
    }

    override var fallbackUrl: String? = "41331a14-1f44-443c-97d1-534eb70a431e"

    private var bounds: MapBounds = BoundsPresets.getTasmaniaBounds()

    override fun computeBounds(): MapBounds = bounds

    override fun setBounds(bounds: MapBounds) {
        this.bounds = bounds
    }

    /**
     * Yields null when the builder returns null for the capabilities URL, so no fallback source is
     * created.
     */
    override fun createFallbackProvider(): OverlaySource? =
        WmtsBuilder().fromUrl("https://services.thelist.tas.gov.au/arcgis/rest/services/Basemaps/Orthophoto/MapServer/WMTS/1.0.0/WMTSCapabilities.xml")?.let {
            WmtsTileSource(WmtsConfig(it, "GoogleMapsCompatible","Basemaps_Orthophoto"))
        }

    companion object
}
