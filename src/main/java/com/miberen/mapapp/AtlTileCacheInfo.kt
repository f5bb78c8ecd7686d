/*
 * Base class for layers whose tile server URL comes from a TileServerLoader. Each constructor
 * builds the loader from atlId and an optional default base URL. prefetch starts the load, and
 * onLoaded then builds tileSource from the loaded URL. getTileUrl delegates to tileSource, so it
 * returns null until onLoaded, or reportError with a non-blank URL, has built one. Nested classes
 * configure concrete layers: they replace the source type, the URL shape, the tile size or the
 * attribution items.
 */
package com.miberen.mapapp

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import res.ResourceIdSet
import app.util.ErrorLog
import app.util.HtmlText

/**
 * Provides info about a tile cache remote and local.
 *
 */
abstract class AtlTileCacheInfo : TiledMapLayer, TileCacheContract {

    /**
     * The constructor's fallbackUrl argument becomes defaultBaseUrl and is handed to the
     * TileServerLoader. It is separate from the fallbackUrl property overridden below.
     */
    class LandscapeTCInfo : BaseUrlTileCacheInfo(
        ResourceIdSet.landscape, "TFLandscape", 18, "tfLS",
        layerId = "f4cbc1fe-3ad8-4e75-9b0e-1757bc49c6c2",
        fallbackUrl = "https://tile.thunderforest.com/landscape/",
    ) {

        override var fallbackUrl: String? = "7515439c-4f93-4f52-909c-f92f38c2be9e"

        override fun createTileList(ctx: Context): List<InfoItem>? {
            return listOf(InfoItem.TextItem(ctx.getString(ResourceIdSet.landscapeAttribution)))
        }
    }

    /**
     * Same shape as LandscapeTCInfo; only the label, cache name, ids and default URL differ.
     */
    class OutdoorsTCInfo : BaseUrlTileCacheInfo(
        ResourceIdSet.outdoors, "TfOutdoors", 18, "tfOutd",
        layerId = "929aa626-507f-44b3-8067-77c82fd803c6",
        fallbackUrl = "https://tile.thunderforest.com/outdoors",
    ) {

        override var fallbackUrl: String? = "c18a1c99-aef6-4a1c-99f7-3332e5c933ec"

        override fun createTileList(ctx: Context): List<InfoItem>? {
            return listOf(InfoItem.TextItem(ctx.getString(ResourceIdSet.outdoorsAttribution)))
        }
    }

    /**
     * Passes layerId and the default URL by position, in the same order as the named arguments of
     * its siblings.
     */
    class OCMTCInfo : BaseUrlTileCacheInfo(
        ResourceIdSet.openCycle, "OpenCycle", 18, "tfOcm",
        "6a73b6a7-f74a-494e-9d27-3e76ce1e7bf8",
        "https://tile.thunderforest.com/cycle",
    ) {

        override var fallbackUrl: String? = "706b027c-e80f-4b68-855f-3e4df994c04c"

        override fun createTileList(ctx: Context): List<InfoItem>? {
            return listOf(InfoItem.TextItem(ctx.getString(ResourceIdSet.openCycleAttribution)))
        }
    }

    /**
     * Fixes the extension to ".png", mapTypeCacheable to true and cacheable to false, and goes
     * straight to the eight-argument primary constructor.
     */
    abstract class BaseUrlTileCacheInfo protected constructor(
            labelResId: Int,
            localCacheName: String,
            maxZoom: Int,
            atlId: String,
            layerId: String?,
            fallbackUrl: String,
    ) : AtlTileCacheInfo(labelResId, localCacheName, ".png", maxZoom, true, false, atlId, fallbackUrl) {

        /**
         * Unlike the base buildTileSource, this version does not fall back to defaultBaseUrl. With
         * no loaded URL it logs and returns null, so getTileUrl also returns null.
         */
        override fun buildTileSource(): OverlaySource? {
            val baseUrl = this.urlProvider.tileUrl
            return if (baseUrl != null) {
                TileSource.OsmTileSource(baseUrl, urlSuffix)
            } else {
                ErrorLog.logMessage("AtlTileCacheInfo: baseURL is null !!!")
                null
            }
        }

        private var layerId: String? = layerId

        private val urlSuffix: String
            get() {
                // The suffix is decoded again on every access. If decoding throws
                // AngleMathException, the exception is logged and an empty suffix is returned.
                try {
                    return AngleMath.decode("WB8HEVAIBgYCExZURQtQEwtZTl0NEl4IQgkPRw1YTlhZQltaR1cPQQwNFwo=", "void")!!
                } catch (e: AngleMath.AngleMathException) {
                    ErrorLog.logException(e)
                }

                return ""
            }

    }

    /**
     * Created in the primary constructor. It supplies tileUrl and readiness, and it performs the
     * load started by prefetch.
     */
    protected val urlProvider: TileServerLoader

    /**
     * Assigned only by onLoaded and reportError. While it is null, getTileUrl returns null.
     */
    var tileSource: OverlaySource? = null

    /**
     * The base URL given at construction. The base buildTileSource uses it only when the loader
     * has no tileUrl.
     */
    private val defaultBaseUrl: String?

    private var active = true

    /**
     * The other two constructors end here. This one passes an empty first string and the literal
     * 256 to the superclass.
     */
    constructor(
            labelResId: Int,
            localCacheName: String,
            imgExt: String,
            maxZoom: Int,
            mapTypeCacheable: Boolean,
            cacheable: Boolean,
            atlId: String,
            baseUrl: String?
    ) : super("", labelResId, localCacheName, imgExt, maxZoom, 256, mapTypeCacheable, cacheable) {
        // atlId and defaultBaseUrl are assigned first because the loader on the next line receives
        // both.
        this.atlId = atlId
        defaultBaseUrl = baseUrl
        this.urlProvider = TileServerLoader(this, this.atlId, defaultBaseUrl)
    }

    /**
     * Defaults mapTypeCacheable to true and forwards to the seven-argument constructor, which in
     * turn sets cacheable to false.
     */
    constructor(
        labelResId: Int,
        localCacheName: String,
        imgExt: String,
        maxZoom: Int,
        atlId: String,
        baseUrl: String?
    ) : this(labelResId, localCacheName, imgExt, maxZoom, true, atlId, baseUrl)

    /**
     * Sets cacheable to false and forwards to the primary constructor; baseUrl defaults to null.
     */
    constructor(
        labelResId: Int,
        localCacheName: String,
        imgExt: String,
        maxZoom: Int,
        mapTypeCacheable: Boolean,
        atlId: String,
        baseUrl: String? = null
    ) : this(labelResId, localCacheName, imgExt, maxZoom, mapTypeCacheable, false, atlId, baseUrl)

    val atlId: String

    /**
     * Prefers the loader's URL, then defaultBaseUrl; with neither it logs and returns null.
     * Subclasses override this method to choose a different source type.
     */
    protected open fun buildTileSource(): OverlaySource? {
        val baseUrl = this.urlProvider.tileUrl ?: defaultBaseUrl
        return if (baseUrl != null) {
            TileUrlFactory.createUrlBuilder("osm", baseUrl)
        } else {
            ErrorLog.logMessage("AtlTileCacheInfo: baseURL is null !!!")
            null
        }
    }

    /* Overwrite */
    override fun buildTilePath(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        // A null cache file path becomes an empty string, so this method never returns null.
        return getTileCacheFile(tileX, tileY, zoomLevel) ?: ""
    }

    /* Overwrite */
    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return tileSource?.buildTileUrl(tileX, tileY, zoomLevel)
    }

    /* Overwrite */
    override fun reportError(errMsg: String?) {
        // Rebuilds the source only when the loader currently holds a non-blank URL.
        val url = this.urlProvider.tileUrl
        if (url != null && !url.isBlank()) {
            tileSource = buildTileSource()
        }

    }

    /* Overwrite */
    override val isEnabled: Boolean
        get() = this.urlProvider.isReady

    /* Overwrite */
    override fun onLoaded() {
        // Rebuilds tileSource from the URL the loader now holds, or from the default base URL.
        tileSource = buildTileSource()
    }

    /* Overwrite */
    override fun prefetch(ctx: Context, callback: TiledMapLayer.TileLoadListener): Boolean {
        // The loader drives the load and reports to callback; its Boolean result is passed through
        // unchanged.
        return this.urlProvider.load(ctx, callback)
    }

    /**
     * Passes null as baseUrl, so its tile source can exist only after the loader provides a URL.
     */
    class AtlOSMMapnikTileCacheInfo : AtlTileCacheInfo(
        ResourceIdSet.osmMapnik, "OsmMapnik", ".png", 18, true, false, "osm", null
    ) {

        companion object {
            const val DEFAULT_ZOOM = 8
        }

        override var fallbackUrl: String? = "0db817f1-0e3d-4696-a3e3-afefcfaacfc0"

        /* Overwrite */
        override fun createView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View {
            return AttributionViewFactory().inflate(ctx, container, inflater)
        }

        /* Overwrite */
        override fun createTileList(ctx: Context): List<InfoItem>? {
            return CopyrightListFactory().createCopyrights(ctx)
        }

        class AttributionViewFactory {
            fun inflate(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View {
                val rootView = inflater.inflate(LayoutIds.osmAttribution, container, false)
                rootView.findViewById<TextView>(ResourceIds.copyrightLabel).text = "© OpenStreetMap"
                val tvAttr = rootView.findViewById<TextView>(ResourceIds.termsLink)
                tvAttr.text = HtmlText.fromHtml("<a href=\"https://openstreetmap.org/copyright\">(Terms)</a>")
                tvAttr.isClickable = true
                // LinkMovementMethod is what lets taps on the anchor inside the HTML text open the
                // link; marking the view clickable alone does not.
                tvAttr.movementMethod = LinkMovementMethod.getInstance()
                return rootView
            }
        }

        class CopyrightListFactory {

            fun createCopyrights(ctx: Context): List<InfoItem> {
                return listOf(
                    InfoItem.TextItem(
                        ctx.getString(ResourceIdSet.osmCopyright),
                        "https://openstreetmap.org/copyright"
                    )
                )
            }

        }
    }

    /**
     * Uses the seven-argument constructor: mapTypeCacheable is true, cacheable becomes false, and
     * a default base URL is supplied.
     */
    class AtlOpenSeaMapTiledOverlayCacheInfo : AtlTileCacheInfo(
        ResourceIdSet.openSeaMap, "OpenSeaMap", ".png", 17, true, "oseam",
        "https://tiles.openseamap.org/seamark/"
    ) {
        init {
            // Replaces the tile size that the primary constructor set.
            tileSize = 11
            isTiledOverlay = true
        }

        override var fallbackUrl: String? = "81542d00-ac56-4695-9810-cbbde86d1d68"

        override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
            // Appends imgFileExt to the URL built by the tile source, and stays null while there
            // is no tile source.
            return super.getTileUrl(tileX, tileY, zoomLevel)?.let { baseUrl ->
                val sb = StringBuilder(baseUrl)
                sb.append(imgFileExt)
                sb.toString()
            }
        }

        override fun createTileList(ctx: Context): List<InfoItem>? {
            return listOf(InfoItem.LinkItem("http://map.openseamap.org/legend.php?page=harbour"))
        }
    }

    /**
     * Uses the six-argument constructor, so mapTypeCacheable is true and cacheable is false.
     */
    class OpenTopoMapsTileCacheInfo : AtlTileCacheInfo(
        ResourceIdSet.openTopoMap, "OpenTopoMap", ".png", 15, "otm",
        "https://tile.opentopomap.org/"
    ) {
        override var fallbackUrl: String? = "826de579-6bfb-4d17-997d-fcf120b809c2"

        /**
         * Builds an OsmTileSource from the loader's URL with a fixed ".png" suffix; defaultBaseUrl
         * is not consulted.
         */
        override fun buildTileSource(): OverlaySource {
            return TileSource.OsmTileSource(this.urlProvider.tileUrl!!, ".png")
        }

        override fun createTileSource(ctx: Context): TiledMapLayer.TileSourceInfo {
            return TiledMapLayer.TileSourceInfo(ResourceIdSet.openTopoMapAttribution)
        }

        /**
         * Pairs the attribution from createTileSource with a link to the project's about page.
         */
        override fun createTileList(ctx: Context): List<InfoItem>? {
            return listOf(
                InfoItem.AnnotationItem(
                    createTileSource(ctx),
                    "https://opentopomap.org/about#verwendung"
                )
            )
        }
    }

    /**
     * Passes cacheable true with no default URL, so its tiles depend entirely on the URL supplied
     * by the loader.
     */
    class AtlHillshadingOverlay : AtlTileCacheInfo(
        ResourceIdSet.hillshading, "HillshadingV3", ".png", 15, true, true, "atlhll", null
    ) {
        override var fallbackUrl: String? = "6e90d392-5a6a-45d2-9b7d-65b305f5798c"
    }

    /**
     * Same constructor settings as AtlHillshadingOverlay, with tileSize replaced after
     * construction.
     */
    class AtlContourLinesOverlay : AtlTileCacheInfo(
        ResourceIdSet.contourLines, "olConourLines", ".png", 14, true, true, "atlOlCl", null
    ) {
        override var fallbackUrl: String? = "5fbe7005-ea58-4876-8d64-7d39d04c66d6"

        init {
            tileSize = 9
        }
    }

}
