/*
 * Defines an online overlay of Tasmanian cadastral parcels, limited to a fixed box around
 * Tasmania. It uses a tile size of 14 and turns caching off. Its fallback is a transparent PNG WMS
 * 1.3.0 source in EPSG:3857. The info list points back to the same service and layer through a
 * WmsLayerRef.
 */
package com.miberen.mapapp.overlays

import android.content.Context
import com.miberen.mapapp.InfoItem
import com.miberen.mapapp.OnlineTileLayer
import com.miberen.mapapp.OverlaySource
import geo.BoundingBox
import res.LayerIds
import wms.WmsLayerRef
import wms.WmsParams
import wms.WmsTileSource
import wms.WmsVersion

/**
 * Layer info implementation for the Tasmania cadastral parcel dataset
 */
class TasmaniaCadastralOverlay : OnlineTileLayer(LayerIds.tasCadastral, "olTasCadastral", ".png", 20, "au_ol_tas_cdstr") {

    override var uuid: String? = "5e7db5a5-d256-47d7-82d4-5a680bbb1889"
    override fun computeBounds() = bounds
    private var bounds = defaultBounds

    companion object {
        /**
         * Arguments follow the north, east, south, west order, so this box spans latitude -43.86
         * to -39.19 and longitude 143.81 to 148.50.
         */
        private val defaultBounds = BoundingBox(-39.191836, 148.504385, -43.861153, 143.81348)
    }

    init {
        tileSize = 14
        // Turns caching off for this layer.
        cacheEnabled = false
    }

    /**
     * Bounds are fixed to the preset box, so any attempt to set them throws.
     */
    override fun setBounds(value: BoundingBox) {
        throw AbstractMethodError()
    }

    override fun createFallbackProvider(): OverlaySource {
        val wmsParams = WmsParams(WmsVersion.V1_3_0, serviceUrl, 3857, layerName, "image/png")
                .apply { isTransparent = true }
        return WmsTileSource(wmsParams)
    }

    override fun createTileList(ctx: Context): List<InfoItem> = listOf(WmsLayerRef(serviceUrl, layerName))

    /**
     * Both the fallback source and the info reference read this URL and layer name.
     */
    private val serviceUrl = "https://services.thelist.tas.gov.au/arcgis/services/Public/CadastreParcels/MapServer/WmsServer"
    private val layerName = "Cadastral_Parcels13224"
}
