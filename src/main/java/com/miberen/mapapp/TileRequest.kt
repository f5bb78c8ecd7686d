package com.miberen.mapapp

import android.content.Context
import app.util.FileUtils
import app.util.GridMath
import java.io.File
import kotlin.math.pow

/**
 * Helper class is a central wrapper for tile request properties,
 * means takes care of tiles source scaling, cache file relative path and such.
 *
 */
class TileRequest(
    val tiledMapLayer: TiledMapLayer,
    val tileX: Long,
    val tileY: Long,
    val zoom: Int
) {
    private val scaledX: Long
    private val scaledY: Long
    private var cachedKey: String? = null
    private var cachedFile: File? = null

    val url: String?
    val relativePath: String?
    private var enabled = tiledMapLayer.isTiledOverlay

    init {
        val zEnh = 2.0.pow(zoom).toInt()
        scaledX = GridMath.scale(tileX, zEnh)
        scaledY = GridMath.scale(tileY, zEnh)
        url = tiledMapLayer.buildTilePath(scaledX, scaledY, zoom)
        relativePath = tiledMapLayer.getTileCacheFile(scaledX, scaledY, zoom)
    }

    fun needsDownload(ctx: Context, fRoot: File): Boolean {
        if (relativePath == null) return true

        val file = findExistingFile(fRoot)
        return file != null && file.exists() && !tiledMapLayer.importFile(ctx, file)
    }

    /**
     * Retrieves the file from the storage as long as it exists.
     *
     * @param fRoot The storage root
     * @return [File] or null if the file doesn't exist.
     */
    fun findExistingFile(fRoot: File): File? = resolveFile(fRoot)?.takeIf { it.exists() }

    /**
     * Retrieves the file from the storage.
     *
     * @param fRoot The storage root
     * @return [File] or null if the relative path is null.
     */
    fun resolveFile(fRoot: File): File? {
        val relPath = relativePath ?: return null
        if (cachedFile == null) cachedFile = FileUtils.getOrCreateFile(fRoot, relPath, false)
        return cachedFile
    }

    /**
     * Return the cache key of this tile: its download url.
     *
     * @return The cache key, or null.
     */
    val key: String? get() {
        return if (tiledMapLayer.isEnabled) {
            null
        } else {
            cachedKey
                    ?: tiledMapLayer.buildTileUrl(scaledX, scaledY, zoom).also { cachedKey = it }
        }
    }

    override fun toString(): String {
        return "$tileX / $tileY / $zoom"
    }
}
