package com.miberen.mapapp

import java.io.File

/**
 * File cache where downloaded tiles are stored.
 *
 */
abstract class TileFileCache(private val appCacheRoot: File, private val sdcardRoot: File, mkRoot: Boolean = false) {

    /**
     * Gets called after each download step.
     */
    open fun onProgress(progress: Long, maxSteps: Long, perc: Int) {
    }

    /**
     * Gets called when all tiles have been processed.
     */
    open fun onComplete() {
    }

    /**
     * Return the app cache root.
     */
    fun getAppCacheRoot(): File {
        return appCacheRoot
    }

    /**
     * Return a [File] for the given tile, below the app cache root or the sdcard root depending on its layer.
     */
    fun getCacheFile(tile: TileRequest): File? {
        return tile.resolveFile(if (tile.tiledMapLayer.isNotCacheable) appCacheRoot else sdcardRoot)
    }

    /**
     * Return the sdcard root.
     */
    fun getSdcardRoot() = sdcardRoot
}
