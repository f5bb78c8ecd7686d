package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.graphics.Point
import app.bulkdownload.LayerDatabase
import geo.BoundingBox
import geo.GeoPoint
import options.LayerOptions
import java.io.File

/**
 * Base of layers whose tiles are rendered on the device from a local (vector) map file.
 * The rendered tiles are kept in a local cache; [invalidateCache] marks older tiles stale.
 */
abstract class LocalRenderedTileLayer : OobTiledMapLayer() {

    /**
     * The init values of a locally rendered layer.
     */
    class InitConfig(
        val application: Application,
        val mapFilePath: String?,
        label: String,
        val rootStorageDir: File?,
        localCacheName: String?,
        imgExt: String?,
        val bbox: BoundingBox?,
        val minZoom: Int,
        maxZoom: Int,
        tilePixels: Int,
        val renderConfigJson: String?,
        val extra: String?
    ) : TiledMapLayer.LayerConfig(
        "", label, localCacheName, imgExt, minZoom, maxZoom, tilePixels, true, false
    ) {
        /** The projections the renderer uses. */
        var styleProviderListener: Proj4Transformer? = null

        /** The layer options the layers are rendered with. */
        var renderOptions: LayerOptions? = null
            private set

        fun setRenderOptions(options: LayerOptions?) {
            renderOptions = options
        }

        /** The folder of the tiles rendered with this configuration. */
        fun getCacheInfo(): File? = rootStorageDir?.let { root -> localCacheName?.let { File(File(root, "tilecache"), it) } }
    }

    /** What the map file itself says of the first view: its zoom level (-1 if it says none). */
    class InitialValues(val zoomLevel: Int)

    /** The values read when the layer is opened on a map file; [info] is stored with the layer. */
    class RenderedMapInitValues(val info: String?, val backgroundColor: Int, val bounds: BoundingBox?, val mapSize: Point?)

    /** Where the map data came from. */
    class SourceInfo(val author: String?)

    /** Read from the map file by [initialize]. */
    var sourceInfo: SourceInfo? = null
        protected set

    /** The map file the tiles are rendered from. */
    var file: File? = null
        protected set

    /** The bounds of the map file, null if unknown. */
    var fileBounds: BoundingBox? = null
        protected set

    /** The root folder of the local storage. */
    var rootStorageDir: File? = null
        protected set

    /** The render configuration as JSON, null for the default. */
    var renderConfigJson: String? = null
        protected set

    /** Further layer values. */
    var extra: String? = null
        protected set

    var styleProvider: Proj4Transformer? = null
        protected set

    /** Tiles rendered before this time (ms) are stale. */
    var cacheValidTimestamp: Long = 0L
        private set

    /** Told when the render configuration changed. */
    var configChangedListener: TileLayerConfig.InitCallback? = null

    /** The file name extensions of the map files this layer renders. */
    abstract val supportedExtensions: Array<String>

    /** The name of the map format. */
    abstract val displayName: String

    /** Opens [mapFile] for reading its meta data. */
    abstract fun createStore(ctx: Context, mapFile: File, projectionRegistry: Proj4Transformer): TileProvider?

    override fun applyConfig(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorHandler: ErrorHandler?) {
        super.applyConfig(ctx, initConfig, errorHandler)
        if (initConfig is InitConfig) {
            file = initConfig.mapFilePath?.let { File(it) }
            fileBounds = initConfig.bbox
            rootStorageDir = initConfig.rootStorageDir
            renderConfigJson = initConfig.renderConfigJson
            extra = initConfig.extra
            styleProvider = initConfig.styleProviderListener
            val mapFile = file
            if (mapFile == null || !mapFile.exists()) {
                errorHandler?.addError(initConfig.label, "Map file not found: ${initConfig.mapFilePath}")
            }
        }
    }

    /** Marks all tiles rendered before [timestamp] (ms) as stale. */
    open fun invalidateCache(timestamp: Long) {
        cacheValidTimestamp = timestamp
    }

    /** True if [mapFile] has an extension that this layer renders. */
    fun canRender(ctx: Context, mapFile: File): Boolean =
        supportedExtensions.any { mapFile.name.endsWith(it, ignoreCase = true) }

    /** Opens [mapFile] and tells whether it can be rendered, with the reason if not. */
    fun checkCompatibility(ctx: Context, mapFile: File, options: LayerOptions?): StoreProvider.StoreProviderConfig {
        return try {
            createStore(ctx, mapFile, Proj4Transformer.getInstanceLazy())?.getStatus()
                ?: StoreProvider.StoreProviderConfig(false, mapFile.name)
        } catch (e: Exception) {
            StoreProvider.StoreProviderConfig(false, e.message)
        }
    }

    /** The map file opened last by [getInitialValues] or [initialize]. */
    private var openedStore: Pair<File, TileProvider?>? = null

    fun getInitialValues(ctx: Context, mapFile: File): InitialValues {
        val store = createStore(ctx, mapFile, Proj4Transformer.getInstanceLazy())
        openedStore = Pair(mapFile, store)
        return InitialValues(store?.getZoomLevel() ?: -1)
    }

    /** The bounds of [mapFile] opened by [getInitialValues] (the world if it has none); their center goes to [center]. */
    fun getBoundingBox(mapFile: File, center: GeoPoint): BoundingBox {
        val store = openedStore?.takeIf { it.first == mapFile }?.second
        val bbox = store?.getBoundingBox() ?: BoundingBox.world()
        bbox.getCenter(center)
        fileBounds = bbox
        return bbox
    }

    /** Opens the layer on [mapFile] below [cacheRoot] and reads what the file says of itself. */
    fun initialize(ctx: Context, mapFile: File, cacheRoot: File?): RenderedMapInitValues {
        file = mapFile
        rootStorageDir = cacheRoot
        val store = createStore(ctx, mapFile, Proj4Transformer.getInstanceLazy())
        openedStore = Pair(mapFile, store)
        val bbox = store?.getBoundingBox()
        fileBounds = bbox
        sourceInfo = SourceInfo(store?.getMapName())
        return RenderedMapInitValues(store?.getMapName(), 0, bbox, null)
    }

    /** Lets go of the map file opened by [initialize]. */
    fun cleanup() {
        sourceInfo = null
        openedStore = null
    }

    /** Stores this layer, rendered from [mapFile], in the layer database; false if that failed. */
    fun createTileCache(ctx: Context, mapFile: File, label: String, cacheName: String, minZoom: Int, maxZoom: Int): Boolean {
        val record = LayerDatabase.getInstance(ctx).insertRenderedLayer(
            this, mapFile, label, true, cacheName, imgFileExt ?: ".png", fileBounds, minZoom, maxZoom, renderConfigJson, extra
        )
        return record != null
    }

    /** The view to edit the render configuration, null if there is none. */
    open fun createView(activity: Activity, inflater: LayoutInflater): View? = null

    /** The render configuration, null if there is none. */
    open fun getRenderer(): TileLayerConfig? = null
}
