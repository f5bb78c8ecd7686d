/*
 * Describes a layer drawn from a WMS 1.1.1 service that returns PNG images, with the inherited
 * cache flag off and a minimum zoom of 11. Its bounds start from a fixed four-coordinate box and
 * can be replaced through setBounds. Each call to createFallbackProvider builds a new
 * WmsTileSource from a fixed service address, a numeric parameter and a comma-separated layer
 * list. createTileList wraps the layer info in one annotation item.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import layers.LayerIds
import wms.WmsParams
import wms.WmsTileSource
import wms.WmsVersion

/**
 * NTLIS layer loaded from a WMS service.
 */
class NTLISWMSTileCacheInfo : OnlineTileLayer(
        LayerIds.NTLIS_WMS,
        "NTLISWMS",
        ".png",
        16,
        "au_ilis"
) {
    override var fallbackUrl: String? = "d915d5bf-58d4-49ab-9a1e-3b554f881aa5"

    /**
     * Given in the order the BoundingBox constructor takes them, these values are only the
     * starting value of bounds.
     */
    private val defaultBounds = BoundingBox(
            -10.9034688557,
            137.9990529579,
            -25.9986469096,
            129.0004795916
    )

    init {
        cacheEnabled = false
        minZoomLevel = 11
    }

    private var bounds: BoundingBox = defaultBounds

    override fun computeBounds(): BoundingBox = bounds

    override fun setBounds(bounds: BoundingBox) {
        this.bounds = bounds
    }

    override fun createFallbackProvider(): OverlaySource {
        // The layer list string is passed through exactly as written.
        return WmsTileSource(
                WmsParams(
                        WmsVersion.V1_1_1,
                        "http://wms1.ntlis.nt.gov.au/ilismap",
                        432623857,
                        "4,103,10,6,107,104,65,12,60,16,17,18,5,105,41,15,7,61,9",
                        "image/png"
                )
        )
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(LayerIds.NTLIS_LAYER_INFO)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(
                InfoItem.AnnotationItem(createTileSource(ctx))
        )
    }

}
