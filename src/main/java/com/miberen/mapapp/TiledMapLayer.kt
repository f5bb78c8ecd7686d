package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.projection.Projection
import java.io.File

open class TiledMapLayer {

    class TileSourceInfo(
        val zoom: Int,
        val isOverlay: Boolean = false
    )

    open class LayerConfig(
        val baseUrl: String,
        val label: String,
        val localCacheName: String?,
        val imgFileExt: String?,
        val minZoomLevel: Int,
        val maxZoomLevel: Int,
        val pixelTileSize: Int,
        val isCacheable: Boolean,
        val isTiledOverlay: Boolean
    )

    interface TileLoadListener {

        enum class LoadError {
            ERR_NO_NETWORK_RETRY, ERR_UNKNOWN, ERR_NO_TILESERVER_URL_USING_FALLBACK
        }

        fun onTileLoaded(layer: TiledMapLayer, tileCacheFilePath: String?)

        fun onTileError(layer: TiledMapLayer, error: LoadError, errTitle: String?)
    }

    enum class RetryPolicy {
        Endless, NoRetry
    }

    enum class TileRetrieveMode {
        None, TileRetrieve
    }

    enum class ProviderType {
        MapTileProviderProbed,
        MapTileProviderExperimental
    }

    enum class LayerType {
        BaseLayer,
        Overlay,
        BaseLayerAndOverlay
    }

    enum class CacheStorage {
        FileSystem,
        MBTile
    }

    var database: SQLiteDatabase? = null
        protected set

    var isReady: Boolean = false
        protected set

    var isLoaded: Boolean = false
        private set

    /**
     * Set while the layer's tile source is not yet usable: no tile urls are handed out then.
     */
    protected var enabled: Boolean = false

    open val isEnabled: Boolean
        get() = enabled

    /**
     * The base url of the tile server. Tile urls are built as `baseUrl + zoom/x/y`.
     */
    open var baseUrl: String? = null

    protected var cacheName: String? = null
        private set

    open var imgFileExt: String? = null
        protected set

    open var tileSize = 0

    open var maxZoomLevel = 0

    var minZoomLevel = 0
        protected set

    open var attribution: String? = null

    /**
     * The fallback of the layer's online source: holds the layer's uuid.
     */
    open var fallbackUrl: String? = null

    val extraInfo: String? = null

    var parent: TiledMapLayer? = null

    var isDownloadable: Boolean = false
        protected set

    var isOffline: Boolean = false
        protected set

    var isCacheable: Boolean = false
        protected set

    open val isNotCacheable: Boolean
        get() = !isCacheable

    var projection: Projection? = null
        private set

    val srid: Int
        get() {
            val pro = projection
            return pro?.getSrid() ?: 3857
        }

    var opacity = 100f

    protected var uninitialized = true

    /**
     * The name of the layer, used when no label resource is set.
     */
    private var name: String = ""

    /**
     * String resource id of the label, or -1 if not set.
     */
    private var labelResId = -1

    open var isVisible = true

    open val maxCacheSize = 8192

    /**
     * The name of the image to be used for tiles that are out-of-bounds.
     */
    var outOfBoundsTile: String = "tile_oob_256.png"

    var retryPolicy = RetryPolicy.Endless

    var cachePath: String? = null
        protected set

    var isTiledOverlay: Boolean = false

    /**
     * How will tiles be retrieved - if at all?
     */
    var retrieveMode = TileRetrieveMode.None

    var providerType = ProviderType.MapTileProviderProbed
        private set

    var layerType = LayerType.BaseLayer

    var lastModified: Long = -1

    /** The layer's database id (held in [lastModified], as getMapLayerId reads it). */
    fun getLayerId(): Long = lastModified

    var storage = CacheStorage.FileSystem
        private set

    val storages = listOf(storage)

    var tileSizePx = 256

    /**
     * Get the localized name of the layer.
     *
     * @param ctx
     * @return the label if set, otherwise the name
     */
    open fun getLocalizedName(ctx: Context): String {
        return if (labelResId != -1) {
            ctx.getString(labelResId)
        } else name
    }

    protected constructor()

    /**
     * Basic constructor.
     *
     * @param baseUrl
     * the base server url where to download the image tiles
     * @param labelResId
     * the string resource id of the label
     * @param localCacheName
     * the name of the local cache directory
     * @param imgFileExt
     * the file extension used to retrieve a tile
     * @param maxZoomLevel
     * the max zoom level the layer supports
     * @param tileSize
     * the tile size in pixels
     */
    protected constructor(
        baseUrl: String?,
        labelResId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        tileSize: Int = 256,
        cacheable: Boolean = true,
        isTiledOverlay: Boolean = false
    ) {
        uninitialized = false
        this.baseUrl = baseUrl
        this.labelResId = labelResId
        cachePath = localCacheName + "/"
        cacheName = localCacheName
        this.maxZoomLevel = maxZoomLevel
        this.imgFileExt = imgFileExt
        tileSizePx = tileSize
        isCacheable = cacheable
        this.isTiledOverlay = isTiledOverlay
    }

    /**
     * Subclasses can override this to create a Secondary Cache.
     *
     * @param ctx
     */
    open fun createCacheStorage(ctx: Context): SecondaryCache? {
        return null
    }

    /**
     * Builds the download url of a tile.
     *
     * @param tx
     * the x index
     * @param ty
     * the y index
     * @param zoomLevel
     * the zoom level
     * @return the final URL
     */
    open fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return getTileUrl(tx, ty, zoomLevel)
    }

    /**
     * The url of a tile on the layer's server; subclasses build their own.
     */
    open fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return "$baseUrl$zoomLevel/$tx/$ty"
    }

    /**
     * Lets the layer set up the connection of a tile download (e.g. request headers) before it
     * gets opened. The default sets nothing.
     */
    open fun applyConnectionSettings(con: java.net.HttpURLConnection) {
    }

    private fun buildTileCachePath(tileX: Long, tileY: Long, zoomLevel: Int): StringBuilder {
        return StringBuilder("tilecache/").append(cachePath).append("$zoomLevel/$tileX/$tileY")
    }

    /**
     * Get the cached local file path for a given tile.
     *
     * @param tileX
     * the x tile
     * @param tileY
     * the y tile
     * @param zoom
     * the zoom index
     * @return the final local cached file
     */
    open fun getTileCacheFile(tileX: Long, tileY: Long, zoom: Int): String? {
        return buildTileCachePath(tileX, tileY, zoom).append(imgFileExt).toString()
    }

    /**
     * Check if the layer has been initialized.
     *
     * @return `true` if so, `false` otherwise.
     */
    fun isInitialized(): Boolean {
        return !uninitialized
    }

    /**
     * Initialize the layer from a config object.
     *
     * @param ctx The context.
     * @param initConfig the config obj.
     * @param errorReport The report status object to hold execution error messages.
     */
    open fun applyConfig(ctx: Context, initConfig: LayerConfig, errorReport: ErrorHandler?) {
        baseUrl = initConfig.baseUrl
        name = initConfig.label
        val cachedName = initConfig.localCacheName
        cachePath = if (cachedName != null) "$cachedName/" else null
        cacheName = cachedName
        minZoomLevel = initConfig.minZoomLevel
        maxZoomLevel = initConfig.maxZoomLevel
        imgFileExt = initConfig.imgFileExt
        tileSizePx = initConfig.pixelTileSize
        isCacheable = initConfig.isCacheable
        isTiledOverlay = initConfig.isTiledOverlay
        uninitialized = false

    }

    /**
     *
     * @param ctx
     * the current context
     * @param file
     * the file to be imported
     * @return `true` if import succeeded; `false` otherwise
     */
    open fun importFile(ctx: Context, file: File): Boolean {
        return false
    }

    /**
     * Allow the layer to create a custom `TileLoadTask`.
     *
     * @param tile The tile.
     * @return The new task.
     */
    open fun createTileRequest(tile: TileRequest): TileOperation? {
        return TileFileLoader(tile)
    }

    /**
     * Asks a layer if it supports a prefetch operation and if it does, to run the prefetch
     * download process.
     *
     * @param ctx      The context.
     * @param listener A repport-listener.
     * @return `true` if the layer supports prefetching the map-tiles, `false` otherwise.
     */
    open fun prefetch(ctx: Context, listener: TileLoadListener): Boolean {
        return false
    }

    /**
     * Releases resources held by the layer.
     */
    open fun release() {
        // nothing to release in default implementation.
    }

    /**
     * Factory method to return an UI-component for the layer.
     *
     * @param ctx
     * @param container
     * @param inflater
     * @return
     */
    open fun createView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater) : View? {
        return null
    }

    /**
     * Subclasses can return a legend object.
     *
     * @return The Legend-object or `null` if not available.
     */
    open fun createLegend(): InfoItem? {
        return null
    }

    /**
     * Subclasses can return a specific attribution info object.
     *
     * @return `null` for the default implementation or an [InfoItem] object.
     */
    open fun createAttributionInfo(): InfoItem? {
        return null
    }

    open fun getDescription(ctx: Context): String? {
        return null
    }

    /**
     * Returns the tile source of the layer.
     *
     * @param ctx the context.
     * @return the `TileSourceInfo` or `null` if not available.
     */
    open fun createTileSource(ctx: Context): TileSourceInfo? {
        return null
    }

    /**
     * Returns the sources of the layer, by default the single one from [createTileSource].
     *
     * @param ctx
     * @return the list of [InfoItem] objects or `null`.
     */
    open fun createTileList(ctx: Context): List<InfoItem>? {
        return createTileSource(ctx)?.let { list -> listOf(InfoItem.AnnotationItem(list)) }
    }

    override fun toString(): String {
        return name
    }

    open fun getMinTileX(zoom: Int): Int {
        return 0
    }

    open fun getMinTileY(zoom: Int): Int {
        return 0
    }

    open fun buildTilePath(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return "$cachePath$zoomLevel/$tileX/$tileY"
    }

    companion object {

        /**
         * The given bytes as their decimal list (a hidden key: it is not decoded to text).
         */
        @JvmStatic
        fun bytesToString(bytes: ByteArray): String = bytes.joinToString(",")

        fun decodeBase64(bs: ByteArray): String {
            val bytes = Base64.decode(bs, Base64.DEFAULT)
            return String(bytes, Charsets.UTF_8)
        }
    }
}
