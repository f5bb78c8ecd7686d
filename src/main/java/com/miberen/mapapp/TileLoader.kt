package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.miberen.mapapp.util.Logger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Loads the tile bitmaps of a [TiledMapView]: from memory, from the tile cache below the file
 * root (path of [TiledMapLayer.getTileCacheFile]), rendered by the layer into that cache or, when not offline, from the layer's tile
 * URL (the downloaded tile is then stored in the cache). A loaded tile is reported to the view
 * with [TiledMapView.onTileMessage] (1) on the main thread.
 */
class TileLoader(builder: Builder) {

    /**
     * Settings of a loader.
     *
     * @param totalTiles Number of tiles that fit into the view; the memory cache holds a few times
     * as many.
     */
    class Builder(
        val context: Context,
        val totalTiles: Int,
        val fileRoot: File,
        val cacheDir: File,
        val view: TiledMapView
    )

    private val fileRoot = builder.fileRoot
    private val appContext = builder.context.applicationContext
    private val view = builder.view
    private val memCache = LruCache<MapTile, Bitmap>(Math.max(16, builder.totalTiles * 3))
    private val pending = HashMap<MapTile, Future<*>>()
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var offline = false

    private var centerX = 0L
    private var centerY = 0L
    private var centerZoom = 0

    fun setOffline(offline: Boolean) {
        this.offline = offline
    }

    fun setCenterTile(x: Long, y: Long, zoom: Int) {
        centerX = x
        centerY = y
        centerZoom = zoom
    }

    /**
     * The bitmap of the tile if it is in memory; otherwise its loading is started and null is
     * returned.
     */
    fun getTileBitmap(ctx: Context, tile: MapTile): Bitmap? {
        memCache.get(tile)?.let { return it }
        synchronized(pending) {
            if (!pending.containsKey(tile) && !executor.isShutdown) {
                pending[tile] = executor.submit { load(tile) }
            }
        }
        return null
    }

    private fun load(tile: MapTile) {
        try {
            val bmp = loadFromLayer(tile) ?: loadFromCache(tile) ?: render(tile) ?: if (!offline) download(tile) else null
            if (bmp != null) {
                memCache.put(tile, bmp)
                mainHandler.post { view.onTileMessage(1, tile) }
            } else {
                tile.error = true
            }
        } catch (e: Exception) {
            tile.error = true
            Logger.logException(e)
        } finally {
            synchronized(pending) {
                pending.remove(tile)
            }
        }
    }

    private fun cacheFile(tile: MapTile): File? {
        val path = tile.layer.getTileCacheFile(tile.x, tile.y, tile.zoomLevel) ?: return null
        return File(fileRoot, path)
    }

    /**
     * A layer that holds its tiles itself (an MBTiles file, a local tile folder) reads them with its own
     * tile operation ([TiledMapLayer.createTileRequest]), and so does a tile outside a layer's bounds (its
     * out-of-bounds asset); the plain [TileFileLoader] of other layers reads the tile cache below.
     */
    private fun loadFromLayer(tile: MapTile): Bitmap? {
        val request = TileRequest(tile.layer, tile.x, tile.y, tile.zoomLevel)
        val op = tile.layer.createTileRequest(request)
        if (op == null || op.javaClass == TileFileLoader::class.java) return null
        val mem = TileMemoryCache(1)
        op.process(FileTileCache(mem, fileRoot, fileRoot), TileLoadCallback { _, _ -> })
        op.run()
        return mem[request.url]?.bitmap
    }

    /**
     * A layer that renders its tiles itself (a Mapsforge map file) writes the tile into the tile cache
     * with its [SecondaryCache] ([TiledMapLayer.createCacheStorage]).
     */
    private fun render(tile: MapTile): Bitmap? {
        val f = cacheFile(tile) ?: return null
        val storage = tile.layer.createCacheStorage(appContext) ?: return null
        return if (storage.hasTile(tile.x, tile.y, tile.zoomLevel, f)) BitmapFactory.decodeFile(f.absolutePath) else null
    }

    private fun loadFromCache(tile: MapTile): Bitmap? {
        val f = cacheFile(tile) ?: return null
        return if (f.isFile) BitmapFactory.decodeFile(f.absolutePath) else null
    }

    private fun download(tile: MapTile): Bitmap? {
        // online layers give the tile's url as their tile path (as TileRequest reads it), others build it from baseUrl
        val url = tile.layer.buildTilePath(tile.x, tile.y, tile.zoomLevel)?.takeIf { it.startsWith("http") }
            ?: tile.layer.buildTileUrl(tile.x, tile.y, tile.zoomLevel) ?: return null
        if (!url.startsWith("http")) return null
        val con = app.util.HostRedirect.url(url).openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 10000
            con.readTimeout = 15000
            if (con.responseCode != HttpURLConnection.HTTP_OK) return null
            val bytes = con.inputStream.use { it.readBytes() }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            if (tile.layer.isCacheable) {
                cacheFile(tile)?.let { f ->
                    f.parentFile?.mkdirs()
                    FileOutputStream(f).use { it.write(bytes) }
                }
            }
            return bmp
        } finally {
            con.disconnect()
        }
    }

    /**
     * Cancels the requests that have not started yet.
     */
    fun cancelPendingRequests() {
        cancelRequests(false)
    }

    fun cancelRequests() {
        cancelRequests(true)
    }

    /**
     * Cancels the pending requests, and the running ones too when [interruptRunning] is set.
     */
    fun cancelRequests(interruptRunning: Boolean) {
        synchronized(pending) {
            for (f in pending.values) {
                f.cancel(interruptRunning)
            }
            pending.clear()
        }
    }

    fun getPendingRequestCount(): Int = synchronized(pending) { pending.size }

    fun clearCache() {
        memCache.evictAll()
    }

    fun shutdown() {
        executor.shutdownNow()
    }
}
