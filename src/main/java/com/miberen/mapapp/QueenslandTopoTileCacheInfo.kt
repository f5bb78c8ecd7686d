/*
 * Describes an online Queensland topographic layer whose bounds are fixed by a preset. Its
 * fallback provider is built on demand by reading the WMTS capabilities document of the state map
 * service and selecting the GoogleMapsCompatible tile matrix set. Any failure is logged and yields
 * null, so the caller gets no fallback. The primary tile source is given only by a layer id, and
 * the tile list holds one annotation item pointing at the same service's REST endpoint.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox
import res.LayerIds
import app.util.ErrorLog
import wmts.WmtsBuilder
import wmts.WmtsConfig
import wmts.WmtsTileSource

/**
 * Queensland Wmts Topo map
 *
 */
class QueenslandTopoTileCacheInfo : OnlineTileLayer(
    LayerIds.queenslandTopo,
    "Queensland",
    ".png",
    16,
    "au_qns_tp2"
) {
    private var fallbackUuid: String? = "52108885-573b-4e2a-8a78-b6c240667b3e"
    private val tileProjection = BoundsPresets.queenslandBounds

    init {
        tileSize = 4
    }

    override var fallbackUrl: String?
        get() = fallbackUuid
        set(value) {
            fallbackUuid = value
        }

    override fun computeBounds(): BoundingBox {
        return tileProjection
    }

    override fun setBounds(bounds: BoundingBox) {
        // Bounds come from the preset, so any attempt to set them throws.
        throw AbstractMethodError()
    }

    override fun createFallbackProvider(): OverlaySource? {
        try {
            val capabilities = WmtsBuilder().fromUrl("https://spatial-gis.information.qld.gov.au/arcgis/rest/services/Basemaps/QldMap_Topo/MapServer/WMTS/1.0.0/WMTSCapabilities.xml")
                ?: return null

            val config = WmtsConfig(
                capabilities,
                "GoogleMapsCompatible"
            )
            return WmtsTileSource(config)

        } catch (e: Exception) {
            ErrorLog.logException(e)
        }

        return null
    }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
        return TiledMapLayer.TileSourceInfo(LayerIds.queenslandTopoSource)
    }

    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(
            InfoItem.AnnotationItem(
                createTileSource(ctx), "https://gisservices.information.qld.gov.au/arcgis/rest/services/Basemaps/QldMap_Topo/MapServer"
            )
        )
    }
}
