/*
 * Configures an online imagery layer for South Australia with fixed preset bounds and a fallback
 * tile source. Its info list holds a single annotation entry for the layer's source id.
 */
package com.miberen.mapapp

import android.content.Context
import geo.BoundingBox

/**
 * South Australian imagery map layer.
 */
class SouthAustraliaImageryTiledMapLayer :
    OnlineTileLayer(MapSources.LayerIds.southAustraliaImagery, "southAustraliaImg", ".png", 20, "au_sth_amg") {

    private var fallbackUuid: String? = "c50612ed-962d-4063-a3b4-443c1834ffeb"

    private var _bounds: BoundingBox = BoundsPresets.getBoundsTwo()
    override fun computeBounds(): BoundingBox = _bounds

    override fun setBounds(bounds: BoundingBox) {
        _bounds = bounds
    }

    override fun createFallbackProvider(): OverlaySource {
        // The fallback reads tiles from the given base URL using the OSM tile URL pattern and a
        // .png suffix.
        return TileSource.OsmTileSource(
            "https://imagemap.geohub.sa.gov.au/mapproxy/wmts/PublicMosaic/webmercator_22", ".png"
        )
    }

    override var fallbackUrl: String?
        get() = fallbackUuid
        set(url) {
            fallbackUuid = url
        }

    override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo =
        TiledMapLayer.TileSourceInfo(MapSources.LayerIds.southAustraliaImagerySource)

    /**
     * Unlike the street and topo layers, the annotation carries no legend link.
     */
    override fun createTileList(ctx: Context): List<InfoItem> {
        return listOf(InfoItem.AnnotationItem(createTileSource(ctx)))
    }
}
