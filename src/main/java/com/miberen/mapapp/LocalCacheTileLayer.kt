/*
 * Serves map tiles from files in a local directory rather than from a network. applyConfig checks
 * the configured directory and builds a path builder for it. Each tile request then becomes a file
 * load task for the path built from x, y and zoom. applyConfig has to complete before any path is
 * built, because the builder is lateinit.
 */
package com.miberen.mapapp

import android.content.Context
import app.util.TileUrlBuilder
import app.util.TileUrlProvider
import java.io.File

class LocalCacheTileLayer : TiledMapLayer() {

    private lateinit var localPathBuilder: TileUrlProvider
    private var hasTiles = false
    private var cacheEnabled = true

    init {
        baseUrl = null
        tileSizePx = 256
        uninitialized = true
    }

    override fun applyConfig(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorHandler: ErrorHandler?) {
        super.applyConfig(ctx, initConfig, errorHandler)

        val localDir = initConfig.localCacheName
        // Without a directory the method stops here, leaving the layer marked uninitialized and
        // the path builder unset.
        if (localDir == null) {
            errorHandler?.addError("An error occurred", "The path to the cache is not set!")
            return
        }

        val localDirFile = File(localDir)
        // A missing directory is only reported; setup carries on with that path anyway.
        if (!localDirFile.exists()) {
            errorHandler?.addError("An error occurred", "The given dir ${localDirFile.absolutePath} does not exist!")
        }

        cachePath = localDir
        isCacheable = true
        isTiledOverlay = false

        // The local base path has to end with a separator.
        val sb = StringBuilder(localDir).apply {
            // For example, "/sdcard/tiles" becomes "/sdcard/tiles/", while a path already ending
            // in either slash is kept as it is.
            if (!localDir.endsWith("\\") && !localDir.endsWith("/"))
                append("/")
        }

        localPathBuilder = TileUrlBuilder.DefaultTileUrlBuilder(sb.toString(), initConfig.imgFileExt)

        uninitialized = false
    }

    override val isNotCacheable: Boolean get() {
        return hasTiles
    }

    override fun buildTilePath(x: Long, y: Long, z: Int): String {
        return buildLocalPath(x, y, z)
    }

    private fun buildLocalPath(x: Long, y: Long, z: Int): String {
        return localPathBuilder.getTileUrl(x, y, z)
    }

    /**
     * Both of these return null because tiles are read straight from local files, with no remote
     * URL or separate cache file.
     */
    override fun getTileUrl(x: Long, y: Long, z: Int): String? {
        return null
    }

    override fun getTileCacheFile(x: Long, y: Long, z: Int): String? {
        return null
    }

    override val isEnabled: Boolean get() {
        return cacheEnabled
    }

    override fun createTileRequest(tile: TileRequest): TileOperation {
        val path = buildLocalPath(tile.tileX, tile.tileY, tile.zoom)
        return FileTileLoadTask(tile, File(path))
    }
}
