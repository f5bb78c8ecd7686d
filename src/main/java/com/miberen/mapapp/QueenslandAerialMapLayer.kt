/*
 * Defines an online aerial imagery layer for Queensland with fixed preset bounds and a minimum
 * zoom of 4. Its fallback provider and its tile list both point at the same WMS service and layer.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import layers.LayerIds
import wms.WmsLayerRef
import wms.WmsParams
import wms.WmsTileSource
import wms.WmsVersion

class QueenslandAerialMapLayer : OnlineTileLayer(
    LayerIds.QUEENSLAND_AERIAL,
    "queensland_aerial",
    ".png",
    16,
    "au_qns_img"
) {
    init {
        minZoomLevel = 4
    }

    override var fallbackUrl: String? = "6147d640-2a87-4780-b972-bba59b2124fc"

    private val serviceUrl = "https://spatial-img.information.qld.gov.au/arcgis/services/Basemaps/LatestSatelliteWOS_AllUsers/ImageServer/WMSServer"
    private val layerName = "LatestSatelliteWOS_AllUsers"


    private var mapInfo = BoundsPresets.queenslandBounds
    override fun computeBounds() = mapInfo

    /**
     * Bounds come only from BoundsPresets.queenslandBounds, and any call here throws
     * AbstractMethodError.
     */
    override fun setBounds(bounds: BoundingBox) {
        throw AbstractMethodError()
    }

    /**
     * Builds a WMS 1.3.0 source that requests PNG images of layerName from serviceUrl.
     */
    override fun createFallbackProvider(): OverlaySource {
        val params = WmsParams(WmsVersion.V1_3_0, serviceUrl, 3857, layerName, "image/png")
        return WmsTileSource(params)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(WmsLayerRef(serviceUrl, layerName))
    }

}
