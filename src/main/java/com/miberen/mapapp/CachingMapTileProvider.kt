package com.miberen.mapapp

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Default implementation of the [MapTileProvider] interface. Tiles are served from a memory cache,
 * a file cache, a [ScaledTileProvider] for file based layers or a downloader.
 */
class CachingMapTileProvider(private val config: Config) : MapTileProvider {

    private val memoryCache = TileMemoryCache(maxTiles = config.capacity)
    private val fileCache = FileTileCache(
        memCache = memoryCache,
        sdCardRoot = config.sdCardCacheRoot,
        appCacheRoot = config.appCacheRoot
    )

    /** the max. number of parallel downloads */
    private val maxConcurrent = config.capacity * 2

    private val context = config.context.applicationContext

    private val downloader = TileCallback(
        ctx = context,
        config = config,
        memCache = memoryCache,
        poolSize = maxConcurrent
    )
    private var layerProvider: ScaledTileProvider? = null

    private var enabled = false

    /**
     * Helper class for configuring a [CachingMapTileProvider] instance.
     *
     * @param context The context in which the cache operates. The application's context will be acquired from this object.
     * @param capacity The capacity of the memory cache. The greater the number, the more tiles can be stored at the same time.
     * @param sdCardCacheRoot  The directory on the external storage where the cached files reside.
     * @param appCacheRoot  The directory on the application's storage were the files reside.
     * @param tileLoadCallback A call-back listener to notify if tiles have been loaded completely.
     */
    class Config(
        val context: Context,
        val capacity: Int,
        val sdCardCacheRoot: File,
        val appCacheRoot: File,
        val tileLoadCallback: TileLoadCallback
    )

    private fun resolveCacheFile(tile: TileRequest): File {
        return if (tile.tiledMapLayer.isNotCacheable) {
            fileCache.appCacheRoot
        } else {
            fileCache.sdCardRoot
        }
    }

    @Synchronized
    private fun providerFor(layer: TiledMapLayer): ScaledTileProvider {
        // offline layers get a higher priority
        val priority = if (layer.isOffline) 4 else Thread.MIN_PRIORITY
        return layerProvider?.apply {
            if (getNumberOfThreads() != priority) {
                setNumberOfThreads(priority)
            }
        } ?: ScaledTileProvider(
            ctx = context,
            memCache = memoryCache,
            sdcardRoot = config.sdCardCacheRoot,
            appCacheRoot = config.appCacheRoot,
            maxThreads = maxConcurrent,
            numberOfThreads = priority
        ).also {
            layerProvider = it
        }
    }

    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Checks the tile against its cache directory on disk.
     * @return a flow emitting whether the tile can be loaded from the file cache
     */
    private fun createLoadFlow(tile: TileRequest): Flow<Boolean> {
        return flow {
            val hasCachedFile = tile.needsDownload(context, resolveCacheFile(tile))
            emit(hasCachedFile)
        }.flowOn(Dispatchers.IO)
    }

    private fun loadTileAsync(tile: TileRequest) {
        createLoadFlow(tile).onEach { cached ->
            when {
                cached -> fileCache.loadTile(tile, config.tileLoadCallback)
                tile.tiledMapLayer.isOffline -> providerFor(tile.tiledMapLayer).loadTile(
                    tile,
                    config.tileLoadCallback
                )

                !isEnabled() -> tile.key?.also { downloader.loadTile(tile, config.tileLoadCallback) }
            }
        }.launchIn(scope)
    }

    override fun isEnabled(): Boolean = enabled

    override fun onZoomChanged(x: Long, y: Long, zoom: Int) {
        downloader.onZoomChanged(x, y, zoom)
        layerProvider?.onZoomChanged(x, y, zoom)
    }

    @Synchronized
    override fun clearMemoryCache() {
        memoryCache.clear()
    }

    override fun getTile(ctx: Context, tile: TileRequest): TileResult? {
        return memoryCache.get(tile.url) ?: run {
            loadTileAsync(tile)
            return@run null
        }
    }

    override fun release() {
        scope.coroutineContext.cancelChildren()
        downloader.release()
        layerProvider?.release()
    }

    override fun getPendingTiles(): Collection<TileRequest>? {
        val provider = layerProvider
        return if (provider != null) provider.getPendingTiles() else downloader.getPendingTiles()
    }

    @Synchronized
    override fun setSuspended(value: Boolean) {
        val provider = layerProvider
        if (provider != null) {
            provider.isSuspended = value
        } else {
            downloader.setSuspended(value)
        }
    }

    override fun getPendingRequestsCount(): Int {
        return layerProvider?.pendingRequestsCount ?: downloader.getPendingRequestsCount()
    }

    @Synchronized
    override fun setEnabled(value: Boolean) {
        if (this.enabled == value) {
            return
        }
        if (value && null == layerProvider) {
            setSuspended(true)
        }

        this.enabled = value
    }

    @Synchronized
    override fun shutdown() {
        scope.coroutineContext.cancelChildren()
        downloader.shutdown()
        layerProvider?.shutdown()
        memoryCache.clear()
    }

    override fun toString(): String {
        return "Default MapTileProvider"
    }
}
