/*
 * Defines an online tiled overlay of Australian transport features such as roads, rails, tracks,
 * ferry routes and air facilities, limited to the Australia preset bounds. Its fallback provider
 * is a WMS 1.1.1 source asking for transparent PNGs in EPSG:3857. The info list is a single text
 * resource.
 */
package com.miberen.mapapp.overlays

import android.content.Context
import com.miberen.mapapp.BoundsPresets
import com.miberen.mapapp.InfoItem
import com.miberen.mapapp.OnlineTileLayer
import com.miberen.mapapp.OverlaySource
import geo.BoundingBox
import res.LayerIds
import wms.WmsParams
import wms.WmsTileSource
import wms.WmsVersion

class NMTransportOverlay : OnlineTileLayer(LayerIds.nmTransport, "NMTransport", ".png", 13, "au_trnsprt") {

    override var uuid: String? = "644b569d-d1e0-4932-bdfd-0babf10cbdc4"
    override fun computeBounds() = bounds

    /**
     * Bounds are fixed to the Australia preset, so any attempt to set them throws.
     */
    override fun setBounds(value: BoundingBox) {
        throw AbstractMethodError()
    }

    private var bounds = BoundsPresets.australia()

    init {
        isTiledOverlay = true
    }

    override fun createFallbackProvider(): OverlaySource {
        // The style argument is passed as an empty string, and all seven layers are sent in one
        // comma-separated request.
        val wmsSrvConnect = WmsParams(WmsVersion.V1_1_1,
                "http://services.ga.gov.au/gis/services/NM_Transport_Infrastructure/MapServer/WMSServer",
                3857, "Ferry_Routes,Foot_Tracks,All_Roads,Railways,Railway_Stations,Heliports,Airports_Point_Features", "image/png", "").apply {
            isTransparent = true
        }
        return WmsTileSource(wmsSrvConnect)
    }

    /**
     * One text item built from a string resource; its second argument is null.
     */
    override fun createTileList(ctx: Context) = listOf(InfoItem.TextItem(ctx.getString(LayerIds.nmTransportText), null))
}
