/*
 * Describes an online tile layer for Tasmanian topographic maps; it keeps replaceable bounds
 * seeded from the Tasmania preset and, as fallback, builds a WMTS tile source for the topographic
 * layer from a remote capabilities document.
 */
package com.miberen.mapapp

import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource
import geo.MapBounds
import layer.LayerIds

class TasmaniaTopoTCInfo : OnlineTileLayer(
    LayerIds.TASMANIA_TOPO,
    "Tasmania",
    ".png",
    18,
    "au_tas_tp"
) {

    override var fallbackUrl: String? = "058b5246-f5f7-4701-ba95-54d654ae088c"

    init {
        tileSize = 5
    }

    /**
     * Returns null when the builder yields nothing for the capabilities URL.
     */
    override fun createFallbackProvider(): OverlaySource? =
        WmtsBuilder().fromUrl("https://services.thelist.tas.gov.au/arcgis/rest/services/Basemaps/Topographic/MapServer/WMTS/1.0.0/WMTSCapabilities.xml")?.let {
            WmtsTileSource(WmtsConfig(it, "GoogleMapsCompatible", "Basemaps_Topographic"))
        }

    private var bounds: MapBounds = BoundsPresets.getTasmaniaBounds()

    override fun computeBounds(): MapBounds = bounds

    override fun setBounds(bounds: MapBounds) {
        this.bounds = bounds
    }

    companion object
}
