/*
 * Base for Bing tile caches. It keeps a tile service id that is exposed as fallbackUrl.
 * buildTileSource creates a BingTileSource from the url provider's tile URL and suffix, and stores
 * it as tileUrlBuilder. buildTilePath then uses that builder. Two subclasses supply fixed names,
 * image extensions and a maximum zoom of 19.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import core.CoreStrings
import app.util.ErrorLog

/**
 * Common base class for Bing tile services.
 */
abstract class AtlBingTileCacheInfo(
    nameResId: Int,
    localCacheName: String,
    imgFileExt: String, maxZoomLevel: Int,
    atlId: String,
    tileServiceId: String?,
    private val useQuadKeys: Boolean
) : AtlTileCacheInfo(nameResId, localCacheName, imgFileExt, maxZoomLevel, false, atlId) {

    /**
     * Backing value for fallbackUrl; assigning fallbackUrl replaces the id passed to the
     * constructor.
     */
    private var tileServiceId: String? = tileServiceId
    private var tileUrlBuilder: TileSource.BingTileSource? = null

    override var fallbackUrl: String?
        get() = tileServiceId
        set(url) {
            tileServiceId = url
        }

    override fun buildTilePath(x: Long, y: Long, zoom: Int): String? {
        // Returns null until buildTileSource has created a builder.
        return tileUrlBuilder?.buildTileUrl(x, y, zoom)
    }


    override fun buildTileSource(): OverlaySource? {
        // When the provider has no tile URL, a message is logged and any builder from an earlier
        // call is returned unchanged, or null if there was none.
        urlProvider.tileUrl?.also {
            tileUrlBuilder = TileSource.BingTileSource(it, urlProvider.suffix, true)
        } ?: let {
            ErrorLog.logMessage("AtlBingTileCacheInfo: baseURL is null !!!")
        }
        return tileUrlBuilder
    }

    class BRoadTC : AtlBingTileCacheInfo(
        CoreStrings.bing_road,
        "ve_road",
        ".png",
        19,
        "brd",
        "cee040e2-a47e-4ac7-a2be-b1a80ae20b41",
        true
    )

    class BAerialTC : AtlBingTileCacheInfo(
        CoreStrings.bing_aerial,
        "ve_aerial",
        ".jpg",
        19,
        "baerl",
        "43597635-f557-4c80-a278-c6c421609fcd",
        true
    )

    override fun createView(ctx: Context, group: ViewGroup?, inflater: LayoutInflater): View? {
        return inflater.inflate(Layouts.tc_info_bing, group, false)
    }
}
