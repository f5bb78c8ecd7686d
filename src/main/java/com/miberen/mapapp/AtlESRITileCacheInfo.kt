/*
 * Base for ESRI tile caches that are marked ready and not cacheable as soon as they are
 * constructed. buildTileSource asks TileUrlFactory for a URL builder with the "zyx" order and the
 * provider's tile URL. buildTilePath delegates to the inherited tileSource. Three subclasses
 * supply fixed names, image extensions and a maximum zoom of 19.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import core.CoreStrings

abstract class AtlESRITileCacheInfo(
    nameResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    atlId: String,
    tileServiceId: String?
) : AtlTileCacheInfo(nameResId, localCacheName, imgFileExt, maxZoomLevel, true, atlId) {

    /**
     * Backing value for fallbackUrl; assigning fallbackUrl replaces the id passed to the
     * constructor.
     */
    private var tileServiceId: String? = tileServiceId

    /**
     * Runs after the base constructor, so these assignments override any values set there.
     */
    init {
        this.isReady = true
        this.isCacheable = false
    }

    override var fallbackUrl: String?
        get() = tileServiceId
        set(url) {
            tileServiceId = url
        }

    override fun buildTilePath(x: Long, y: Long, zoom: Int): String? {
        // Returns null while the inherited tileSource is null.
        return tileSource?.buildTileUrl(x, y, zoom)
    }


    override fun buildTileSource(): OverlaySource? {
        // Returns null when the provider has no tile URL; unlike the Bing variant, the result is
        // not stored here.
        return urlProvider.tileUrl?.let { baseUrl ->
            TileUrlFactory.createUrlBuilder("zyx", baseUrl)
        }
    }

    class ESTopoTC : AtlESRITileCacheInfo(
        CoreStrings.esri_topo,
        "esriTopo",
        ".png",
        19,
        "es_top",
        "f424bf4e-3729-4740-bb5e-1332475cdcf7"
    )

    class ESSatTC : AtlESRITileCacheInfo(
        CoreStrings.esri_aerial,
        "esriAerial",
        ".jpg",
        19,
        "es_sat",
        "266378ee-a665-4740-a405-24973eeb0468"
    )

    class ESStreetTC : AtlESRITileCacheInfo(
        CoreStrings.esri_street,
        "esriStreet",
        ".jpeg",
        19,
        "es_str",
        "17b0839c-1fff-43dc-a782-1dbb51c5ac8d"
    )

    override fun createView(ctx: Context, group: ViewGroup?, inflater: LayoutInflater): View {
        return inflater.inflate(Layouts.tc_info_esri, group, false)
    }

}
