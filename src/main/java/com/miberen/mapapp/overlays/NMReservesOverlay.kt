/*
 * Defines an online tiled overlay of Australian reserve areas at opacity 71, limited to the
 * Australia preset bounds. When a fallback provider is needed, it requests the reserve layers and
 * their labels from one WMS endpoint as transparent PNGs. The info list shows a text resource and
 * a bundled HTML legend.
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

class NMReservesOverlay : OnlineTileLayer(LayerIds.nmReserves, "olNMReserves", ".png", 19, "au_ol_nm_reserves") {

    override var uuid: String? = "7b02b5f4-58da-4b46-87db-f9a685a18cd2"
    override fun computeBounds() = bounds
    private var bounds = BoundsPresets.australia()

    /**
     * Bounds are fixed to the Australia preset, so any attempt to set them throws.
     */
    override fun setBounds(value: BoundingBox) {
        throw AbstractMethodError()
    }

    private val serviceUrl = "https://services.ga.gov.au/gis/services/NM_Reserves/MapServer/WMSServer"
    /**
     * WMS draws listed layers in order, so all label layers come after the area layers and sit on
     * top of them.
     */
    private val layerNames = "Prohibited_Areas,Nature_Conservation_Reserves_Marine," +
            "Nature_Conservation_Reserves_Land,Water_Supply_Reserves,Indigenous_Reserves," +
            "Forestry_Reserves,Nature_Conservation_Reserves_Marine_Labels," +
            "Nature_Conservation_Reserves_Land_Labels,Water_Supply_Reserves_Labels,Indigenous_Reserves_Labels," +
            "Forestry_Reserves_Labels,Prohibited_Areas_Labels"

    init {
        isTiledOverlay = true
        opacity = 71f
    }

    override fun createFallbackProvider(): OverlaySource {
        // WMS 1.3.0 in EPSG:3857 with transparency, so the overlay lets the base map show through.
        val wmsParams = WmsParams(WmsVersion.V1_3_0, serviceUrl, 3857, layerNames, "image/png").apply {
            isTransparent = true
        }
        return WmsTileSource(wmsParams)
    }

    override fun createTileList(ctx: Context) = listOf(
            InfoItem.TextItem(ctx.getString(LayerIds.nmReservesText)),
            InfoItem.AssetItem("legend_au_reserves.html")
    )
}
