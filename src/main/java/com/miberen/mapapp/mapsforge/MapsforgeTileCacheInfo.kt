/*
 * Exposes an offline, locally rendered tile layer that draws tiles from a Mapsforge .map file.
 * applyConfig must run first: it takes the file from the init config and builds the RenderConfig
 * with the theme named by its attribution. createCacheStorage then builds one MapsforgeCache from
 * the file and RenderConfig and hands back that same instance on later calls. createView hooks the
 * RenderConfig's callback so that a newly picked style invalidates and re-sets up that cache.
 * createStore wraps the file in MapFileSource, which reads the map header once to supply bounds,
 * name and a status.
 */
package com.miberen.mapapp.mapsforge

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.ErrorHandler
import com.miberen.mapapp.LocalRenderedTileLayer
import com.miberen.mapapp.Proj4Transformer
import com.miberen.mapapp.SecondaryCache
import com.miberen.mapapp.StoreProvider.StoreProviderConfig
import com.miberen.mapapp.TileLayerConfig
import com.miberen.mapapp.TileProvider
import com.miberen.mapapp.TiledMapLayer
import geo.BoundingBox
import mapheader.MapFileInfo
import mapreader.MapFileReader
import render.MapsforgeCache
import render.RenderConfig
import app.util.logExceptionWithTag
import java.io.File

/**
 * Layer info for using cache with mapsforge map renderings.
 */
class MapsforgeTileCacheInfo : LocalRenderedTileLayer() {

    /**
     * Built lazily by createCacheStorage and reused after that; it stays null if construction
     * failed, so the next call tries again.
     */
    private var tileLayer: SecondaryCache? = null
    /**
     * Null until applyConfig runs; createCacheStorage throws while it is null, and createView
     * returns null.
     */
    private var renderConfig: RenderConfig? = null
    private var mapFile: File? = null
    /**
     * Backing value for imgFileExt, starting as ".png".
     */
    private var fileExtension: String?

    init {
        isOffline = true
        fileExtension = ".png"
    }

    /**
     * Falls back to the whole world when fileBounds is null.
     */
    override fun computeBounds() = fileBounds ?: BoundingBox.world()

    /**
     * Bounds are derived only by computeBounds, so values set from outside are dropped.
     */
    override fun setBounds(value: BoundingBox) {
        // ignored
    }

    override fun createCacheStorage(ctx: Context): SecondaryCache? {
        // Preconditions: a file and a render config must both be present before any cache is
        // built.
        if (file == null) throw IllegalStateException("map file is null!!")
        if (renderConfig == null) throw IllegalStateException("renderConfig is null!!")

        if (tileLayer == null) {
            try {
                tileLayer = MapsforgeCache(ctx, file!!, renderConfig!!)
            } catch (e: Exception) {
                // The failure is logged and not rethrown, so the caller gets null.
                e.logExceptionWithTag()
            }
        }
        return tileLayer
    }

    override fun createView(activity: Activity, inflater: LayoutInflater): View? {
        renderConfig?.initialize(object : TileLayerConfig.InitCallback {
            override fun onPick(ctx: Context, configNameSuggestion: String) {
                // A pick that arrives before the cache exists does nothing, and the listener is
                // not told about it.
                tileLayer?.also { tl ->
                    invalidateCache(System.currentTimeMillis())
                    // renderConfig is the object this callback was registered on, and no shown
                    // code sets it back to null.
                    tl.setup(ctx, renderConfig!!)
                    configChangedListener?.onPick(ctx, configNameSuggestion)
                }
            }

            override fun onSelected(errMsg: String) {}
        })

        // Returns null when applyConfig has not yet created a render config.
        return renderConfig?.createView(activity, inflater)
    }

    override fun getRenderer(): TileLayerConfig? {
        return renderConfig
    }

    override fun applyConfig(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorReport: ErrorHandler?) {
        super.applyConfig(ctx, initConfig, errorReport)

        (initConfig as LocalRenderedTileLayer.InitConfig).apply {
            tileSize = 0
            // Keeps the map file given in the init config.
            mapFile = file

            // Every applyConfig call replaces the render config, and the theme is taken from the
            // init config's attribution.
            renderConfig = RenderConfig(ctx).apply {
                setTheme(attribution)
            }
        }
    }

    /**
     * Only .map files are offered to this layer.
     */
    override val supportedExtensions = arrayOf(".map")

    override val displayName: String
        get() = "Mapsforge"

    /**
     * projectionRegistry is not used; the store is built from the file alone.
     */
    override fun createStore(ctx: Context, mapFile: File, projectionRegistry: Proj4Transformer): TileProvider {
        return MapFileSource(mapFile)
    }

    override var imgFileExt: String?
        get() = fileExtension
        protected set(value) {
            fileExtension = value
        }

    /**
     * Information about the .map file.
     */
    private class MapFileSource(mapFile: File) : TileProvider() {

        /**
         * The minimum zoom is fixed at 12, whatever the file contains.
         */
        override fun getMinZoom() = 12

        private var mapFileInfo: MapFileInfo? = null

        /**
         * Worked out once in init and never changed afterwards.
         */
        private var status: StoreProviderConfig

        /**
         * A null header gives a failed status naming the file path, a thrown exception gives a
         * failed status with its message, and success gives a default StoreProviderConfig.
         */
        init {
            try {
                mapFileInfo = readMapInfo(mapFile)
                status = if (mapFileInfo == null) {
                    StoreProviderConfig(false, "File info can not be read: ${mapFile.absolutePath}")
                } else {
                    StoreProviderConfig()
                }
            } catch (e: Exception) {
                status = StoreProviderConfig(false, e.message)
            }
        }

        override fun getStatus(): StoreProviderConfig = status

        private fun readMapInfo(file: File?): MapFileInfo? {
            file ?: throw IllegalArgumentException("Map file must not be null !!")
            // Rejects directories and missing paths before the reader opens the file.
            if (!(file.isFile && file.exists())) {
                throw IllegalArgumentException("Map file is not a file or does not exist !!")
            }
            return MapFileReader(file).read()
        }

        override fun getBoundingBox(): BoundingBox? {
            mapFileInfo?.let {
                // Copies the header's edges into a geo.BoundingBox in north, east, south, west
                // order; null is returned when the header could not be read.
                return BoundingBox(it.boundingBox.north, it.boundingBox.east, it.boundingBox.south, it.boundingBox.west)
            }
            return null
        }

        /**
         * Null when the header could not be read.
         */
        override fun getMapName() = mapFileInfo?.mapName
    }
}
