/*
 * Defines a JPEG layer served over WMS 1.1.1. Once the inherited loader holds a tile URL,
 * buildTileSource wraps it in a WmsTileSource. getTileUrl delegates to that source and returns
 * null until the source has been built.
 */
package com.miberen.mapapp

import res.ResourceIdSet
import wms.WmsParams
import wms.WmsTileSource
import wms.WmsVersion

class AtlEarthAtNightTileCacheInfo() : AtlTileCacheInfo(
    ResourceIdSet.earthAtNight, "EarthAtNight", ".jpg", 8, true,
    "atlean"
) {

    override var fallbackUrl: String? = "08796f46-39a1-4732-948d-55a3898f40a2"

    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return this.tileSource?.buildTileUrl(tileX,tileY,zoomLevel)
    }

    override fun buildTileSource(): OverlaySource? {
        return this.urlProvider.tileUrl?.let {
            val params = WmsParams(WmsVersion.V1_1_1, it, 900913,
                "earth_at_night_v2", "image/jpeg")
            WmsTileSource(params)
        }
    }
}
