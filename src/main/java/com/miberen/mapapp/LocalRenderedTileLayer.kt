package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import geo.BoundingBox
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
    }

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

    var offline: Boolean
        get() = isOffline
        set(value) {
            isOffline = value
        }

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

    /** The view to edit the render configuration, null if there is none. */
    open fun createView(activity: Activity, inflater: LayoutInflater): View? = null

    /** The render configuration, null if there is none. */
    open fun getRenderer(): TileLayerConfig? = null
}
