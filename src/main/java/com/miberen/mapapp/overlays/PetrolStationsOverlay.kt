/*
 * Defines an online tiled overlay of Australian petrol stations, limited to the Australia preset
 * bounds. A transparent PNG WMS 1.1.1 source in EPSG:3857 provides the fallback tiles. The info
 * list points back to the same service and layer through a WmsLayerRef.
 */
package com.miberen.mapapp.overlays

import android.content.Context
import com.miberen.mapapp.BoundsPresets
import com.miberen.mapapp.InfoItem
import com.miberen.mapapp.OnlineTileLayer
import com.miberen.mapapp.OverlaySource
import geo.BoundingBox
import res.LayerIds
import wms.WmsLayerRef
import wms.WmsParams
import wms.WmsTileSource
import wms.WmsVersion

class PetrolStationsOverlay : OnlineTileLayer(LayerIds.petrolStations, "olPetrolStations", ".png", 19, "au_ol_ptrl") {

    override var uuid: String? = "71f748de-12e6-47b0-9486-2914cc486dca"
    override fun computeBounds() = bounds
    private var bounds = BoundsPresets.australia()

    /**
     * Bounds are fixed to the Australia preset, so any attempt to set them throws.
     */
    override fun setBounds(value: BoundingBox) {
        throw AbstractMethodError()
    }

    /**
     * Kept as fields so the fallback source and the info reference always name the same service
     * and layer.
     */
    private val serviceUrl = "https://services.ga.gov.au/gis/services/Liquid_Fuel_Facilities/MapServer/WMSServer"
    private val layerName = "Petrol_Stations"

    init {
        isTiledOverlay = true
    }

    override fun createFallbackProvider(): OverlaySource {
        // Unlike the transport overlay, this request names the "default" style.
        val params = WmsParams(WmsVersion.V1_1_1, serviceUrl, 3857, layerName, "image/png", "default")
                .apply {
                    isTransparent = true
                }
        return WmsTileSource(params)
    }

    override fun createTileList(ctx: Context): List<InfoItem> = listOf(WmsLayerRef(serviceUrl, layerName))
}
