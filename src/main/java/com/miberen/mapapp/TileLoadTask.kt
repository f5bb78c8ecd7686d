/*
 * Run first serves a bundled asset tile when the layer is an OobTiledMapLayer and the tile lies
 * outside its bounds. Otherwise it checks the layer's storages in order for a stored bitmap, and
 * downloads only when none yields one and the executor is not cancelled. The layer's storage type
 * picks the download target: a temporary ".dwn" file renamed onto the cache file, or the MBTiles
 * database. Results go out through executor.onTileLoaded and onLoadResult. The cacheFile field
 * links downloadToFile to load, so a failed download can remove it.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import com.miberen.mapapp.TileLoadCallback.LoadResult
import com.miberen.mapapp.TileResult.TileResultState
import app.util.ErrorLog
import util.SslContexts
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.SSLContext

/**
 * Loads the bitmap from the local cache or the web.
 * @param ctx the application context
 */
class TileLoadTask(
    ctx: Context,
    private val executor: TileCallback,
    tile: TileRequest
) : TileTask(tile) {
    /**
     * alleged cache-data-file just before the write
     */
    private var cacheFile: File? = null
    /**
     * Read through once at construction, so the task keeps no reference to the context itself.
     */
    private val assets: AssetManager = ctx.assets
    /**
     * Lazy, so the store is created only when an MBTiles path actually runs.
     */
    private val dbHelper: MbTilesStore by lazy { MbTilesStore() }
    /**
     * Lazy, so the context is built only on the first HTTPS connection of a ready layer.
     */
    private val sslContext: SSLContext by lazy { SslContexts.create() }

    @Throws(IOException::class)
    private fun downloadToFile(tile: TileRequest): Boolean {
        var successful = false

        // Reading responseCode sends the request; the code is kept so the finally block can attach
        // it to an Error_Retrieve result.
        val con = openConnection(tile)
        val responseCode = con.responseCode
        val fCache = executor.cacheFileFor(tile)
        cacheFile = fCache
        // This return comes before the try, so the finally block does not run and a NoRetry layer
        // gets no Error_Retrieve result on this path.
        if (fCache == null) return false

        // The body is written beside the cache file under an extra ".dwn" suffix, e.g. "12.png"
        // becomes "12.png.dwn", so an incomplete download never sits under the final name.
        val fTmp = File(fCache.parentFile, fCache.name + ".dwn")
        try {
            con.inputStream.use { `is` ->
                FileOutputStream(fTmp).use { os ->
                    `is`.copyTo(os, 8192)
                }
            }

            // The bitmap is decoded from the temporary file to check it before anything is moved
            // into place; the tile is delivered to the executor before the rename.
            fTmp.inputStream().use { isTmp ->
                val bm = BitmapFactory.decodeStream(isTmp)

                if (bm == null) {
                    ErrorLog.logMessage("Deleted corrupted tile ${fTmp.absolutePath}")
                } else {
                    val result = TileResult(bm)
                    executor.onTileLoaded(tile, result)
                    successful = true
                }

            }
            if (!successful) {
                fTmp.delete()
            }
            if (successful) {
                fTmp.renameTo(fCache)
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        } finally {
            // On cancellation both the cache file and its ".dwn" twin are removed, even after a
            // successful download and rename.
            if (isCancelled) {
                cacheFile?.apply {
                    if (exists())
                        delete()
                }
                val tmpCacheFile = File(cacheFile?.parentFile, cacheFile?.name + ".dwn")
                if (tmpCacheFile.exists()) {
                    tmpCacheFile.delete()
                }
            }

            val retryPolicy = tile.tiledMapLayer.retryPolicy
            // Only a NoRetry layer gets an explicit Error_Retrieve result carrying the HTTP code;
            // with other policies a failure is reported only through load's LoadFail.
            if (!successful && retryPolicy == TiledMapLayer.RetryPolicy.NoRetry) {
                // the layer must not retry, so the failed retrieval is reported to the callback
                val resultBm = TileResult(TileResultState.Error_Retrieve)
                resultBm.responseCode = responseCode
                executor.onTileLoaded(tile, resultBm)
            }
        }

        return successful
    }

    @Throws(IOException::class)
    private fun downloadToMbtiles(tile: TileRequest): Boolean {
        var successful = false

        val con = openConnection(tile)
        try {
            // The whole body is buffered in memory so the same bytes can be decoded and then
            // inserted into the database.
            val bos = con.inputStream.use { inputStream -> readFully(inputStream) }
            successful = ByteArrayInputStream(bos).use { bis ->
                val bitmap = BitmapFactory.decodeStream(bis)
                if (bitmap != null) {
                    executor.onTileLoaded(tile, TileResult(bitmap))
                    true
                } else {
                    false
                }
            }
            // Bytes are stored only after they decode to a bitmap; a failed insert is logged and
            // does not turn the load into a failure.
            if (successful) {
                try {
                    tile.tiledMapLayer.database?.let { db ->
                        dbHelper.insertTile(db, tile, bos)
                    }
                } catch (e: Exception) {
                    ErrorLog.logException(e)
                }
            }
        } finally {
            // This method has no catch, so after this report any exception from the connection or
            // read reaches load.
            if (!successful && tile.tiledMapLayer.retryPolicy == TiledMapLayer.RetryPolicy.NoRetry) {
                // the layer must not retry, so the failed retrieval is reported to the callback
                val resultBm = TileResult(TileResultState.Error_Retrieve)
                resultBm.responseCode = con.responseCode
                executor.onTileLoaded(tile, resultBm)
            }
        }

        return successful
    }

    private fun getCacheDir(tile: TileRequest): File {
        // Tiles of non-cacheable layers are looked up in the internal cache directory, all others
        // in the external one.
        return if (tile.tiledMapLayer.isNotCacheable)
            executor.internalCacheDir()
        else
            executor.externalCacheDir()
    }

    /**
     * Using the URL and its given settings, open a connection to the web-service.
     * @return the opened connection
     */
    @Throws(IOException::class)
    private fun openConnection(tile: TileRequest): HttpURLConnection {
        val con = app.util.HostRedirect.url(tile.key)
            .openConnection() as HttpURLConnection
        // Defaults of 5 s to connect and 10 s to read; the layer's settings are applied after
        // them.
        con.connectTimeout = 5000
        con.readTimeout = 10000
        tile.tiledMapLayer.applyConnectionSettings(con)
        // The shared socket factory is installed only for HTTPS connections on a ready layer; a
        // failure there is logged and the connection is used as it stands.
        if (tile.tiledMapLayer.isReady && con is javax.net.ssl.HttpsURLConnection) {
            applySslSocketFactory(con)
        }
        return con
    }

    /**
     * If the asset decodes to null, neither success nor failure is reported; onLoadFinished still
     * runs.
     */
    private fun loadFromAssets() {
        ErrorLog.logMessage("OOB Runnable run() ...")
        try {

            assets.open(tile.tiledMapLayer.outOfBoundsTile).use { `is` ->
                val bm = BitmapFactory.decodeStream(`is`)
                if (bm != null) {
                    val tileRes = TileResult(bm)
                    executor.onTileLoaded(tile, tileRes)
                    executor.onLoadResult(LoadResult.LoadSuccess, tile)
                }
            }
        } catch (e: IOException) {
            ErrorLog.logException(e)
            executor.onLoadResult(LoadResult.LoadFail, tile)
        } catch (e: OutOfMemoryError) {
            ErrorLog.logException(e)
            executor.onOutOfMemory(tile)
        } finally {
            executor.onLoadFinished(tile)
        }
    }

    /**
     * Reads the whole stream into a byte array and closes it.
     */
    @Throws(IOException::class)
    private fun readFully(inputStream: InputStream): ByteArray {
        // Copies in 1 KB chunks until read returns -1.
        val buffer = ByteArray(1024)
        val bos = ByteArrayOutputStream()
        inputStream.use { stream ->
            var read = stream.read(buffer)
            while (read != -1) {
                bos.write(buffer, 0, read)
                read = stream.read(buffer)
            }
        }
        return bos.toByteArray()
    }

    private fun load(tile: TileRequest) {
        try {
            // finished stays true for the whole download and is reset in the finally block.
            finished = true

            val success = when(tile.tiledMapLayer.storage) {
                TiledMapLayer.CacheStorage.FileSystem -> downloadToFile(tile)
                TiledMapLayer.CacheStorage.MBTile -> downloadToMbtiles(tile)
            }

            // A cancelled task reports no outcome, but onLoadFinished still runs.
            if (!isCancelled) {
                val res = if (success) LoadResult.LoadSuccess else LoadResult.LoadFail
                executor.onLoadResult(res, tile)
            }
        } catch (e: SocketTimeoutException) {
            ErrorLog.logException(e)
            if (!isCancelled) {
                executor.onLoadResult(LoadResult.LoadFail, tile)
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            cacheFile?.apply { if (exists()) delete() }
            if (!isCancelled) {
                executor.onLoadResult(LoadResult.RetrieveFail, tile)
            }
        } finally {
            executor.onLoadFinished(tile)
            finished = false
        }
    }

    /**
     * Sets the socket factory of the shared [SSLContext] on the given
     * [javax.net.ssl.HttpsURLConnection].
     */
    private fun applySslSocketFactory(con: javax.net.ssl.HttpsURLConnection) {
        try {
            con.sslSocketFactory = sslContext.socketFactory
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }

    }

    private fun loadFromFileSystem(tile: TileRequest): Boolean {
        // With no file found it returns false without any callback, so the next storage or the
        // download is tried.
        val tileFile = tile.findExistingFile(getCacheDir(tile)) ?: return false
        try {
            var corrupted = false
            tileFile.inputStream().use { `is` ->
                val bm = BitmapFactory.decodeStream(`is`)

                if (bm == null) {
                    corrupted = true
                    ErrorLog.logMessage("Deleted corrupted tile ${tileFile.absolutePath}")
                } else {
                    val tileRes = TileResult(bm)
                    executor.onTileLoaded(tile, tileRes)
                }
            }
            // A file that does not decode is deleted and false is returned, so the tile gets
            // downloaded again; onLoadFinished still fires from the finally block.
            if (corrupted && tileFile.delete()) {
                ErrorLog.logMessage("Tile file deleted !!")
            }
            if (corrupted) return false
            executor.onLoadResult(LoadResult.LoadSuccess, tile)
            return true
        } catch (e: FileNotFoundException) {
            ErrorLog.logException(e)
            executor.onLoadResult(LoadResult.LoadFail, tile)
        } catch (e: IOException) {
            ErrorLog.logException(e)
            executor.onLoadResult(LoadResult.LoadFail, tile)
        } catch (e: OutOfMemoryError) {
            ErrorLog.logException(e)
            executor.onOutOfMemory(tile)
        } finally {
            executor.onLoadFinished(tile)
        }

        return false
    }

    /**
     * A missing database, a null bitmap or an exception all return false without any callback, so
     * the caller moves on.
     */
    private fun loadFromMbtiles(tile: TileRequest): Boolean {
        try {
            val db = tile.tiledMapLayer.database ?: return false
            dbHelper.loadTileBitmapFor(db, tile)?.apply {
                executor.onTileLoaded(tile, TileResult(this))
                executor.onLoadResult(LoadResult.LoadSuccess, tile)
                return true
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }

        return false
    }

    companion object {}

    override fun run() {
        (tile.tiledMapLayer as? OobTiledMapLayer)?.apply {
            if (!isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
                loadFromAssets()
                return
            }
        }

        var handled = false
        tile.tiledMapLayer.storages.forEach {
            // Once handled is true, the || skips later storages; e.g. with [FileSystem, MBTile], a
            // file hit means MBTiles is never queried.
            handled = handled || when(it) {
                TiledMapLayer.CacheStorage.FileSystem -> loadFromFileSystem(tile)
                TiledMapLayer.CacheStorage.MBTile -> loadFromMbtiles(tile)
            }
        }

        if(!handled && executor.isCancelled().not()) { // only if not already handled
            load(tile)
        }
    }
}
