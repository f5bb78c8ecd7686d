/*
 * Downloads one map tile on a worker thread and stores it in the executor's file cache. run()
 * calls downloadTile, which connects to the tile's redirected URL and streams the body into a
 * ".dwn" file beside the cache file. It then decodes that file as a bitmap, and only on success
 * hands the result to the executor and renames the file into the cache. run() then reports the
 * outcome through the executor unless the task was cancelled, and it releases the tile in every
 * case. tileFile is shared between the two methods, so run's generic error path can remove the
 * cache file.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import com.miberen.mapapp.TileLoadCallback.LoadResult.LoadFail
import com.miberen.mapapp.TileLoadCallback.LoadResult.LoadSuccess
import com.miberen.mapapp.TileLoadCallback.LoadResult.RetrieveFail
import app.util.ErrorLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Downloads a tile from the web.
 *
 */
class TileDownloadTask2(private val executor: TileDownloader, tile: TileRequest, private val callback: TileLoadCallback) : TileTask(tile) {

    private val executorName = executor.executorName

    private var tileFile: File? = null

    private fun downloadTile(tile: TileRequest): Boolean {
        val url = app.util.HostRedirect.url(tile.key)
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 10000

        tile.tiledMapLayer.createLegend()

        // The socket factory is applied before responseCode opens the connection, because an
        // HttpsURLConnection rejects a new factory once it is connected.
        if (tile.tiledMapLayer.isReady && c is HttpsURLConnection) {
            applySslSocketFactory(c)
        }

        // Reading responseCode sends the request. It is captured early so the error result below
        // can carry it. An IOException thrown here escapes downloadTile, and run() handles it.
        val errCode = c.responseCode

        val cacheFile = executor.getCacheFile(tile)
        tileFile = cacheFile
        // When there is no cache path, the method returns false without storing any result, so
        // run() reports LoadFail.
        if (cacheFile == null) {
            c.disconnect()
            return false
        }

        // For a cache file "12.png" the download goes to "12.png.dwn" in the same directory, so
        // the rename stays within one directory.
        val fDownload = File(cacheFile.parentFile, "${cacheFile.name}.dwn")
        var success = false

        try {
            c.inputStream.use { inStream ->
                FileOutputStream(fDownload).use { out ->
                    inStream.copyTo(out)
                }
            }

            FileInputStream(fDownload).use { fin ->
                val result = BitmapFactory.decodeStream(fin)
                if (result == null) {
                    ErrorLog.logWarning("Deleted corrupted tile ${fDownload.absolutePath}")
                } else {
                    executor.setTileResult(tile, TileResult(result))

                    success = true
                }
            }

            // only a download that decodes to a bitmap becomes the cached tile
            if (success) fDownload.renameTo(cacheFile) else fDownload.delete()
        } catch (e: Exception) {
            ErrorLog.logException(e)
            success = false
        } finally {
            // On cancellation both files are removed, even a cache file that was just renamed into
            // place.
            if (isCancelled) {
                if (cacheFile.exists()) {
                    cacheFile.delete()
                }
                if (fDownload.exists()) {
                    fDownload.delete()
                }
            }

            // An error result is stored only under NoRetry; under any other retry policy no result
            // is set here.
            if (!success && tile.tiledMapLayer.retryPolicy == TiledMapLayer.RetryPolicy.NoRetry) {
                val errResult = TileResult(TileResult.TileResultState.Error_Retrieve)
                errResult.responseCode = errCode
                executor.setTileResult(tile, errResult)
            }
        }

        return success
    }

    /**
     * Failures while getting the SSL context are logged and swallowed, so the request proceeds
     * with the connection's existing factory.
     */
    private fun applySslSocketFactory(c: HttpsURLConnection) {
        try {
            val sc = executor.sslContext
            c.sslSocketFactory = sc.socketFactory
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }

    }

    override fun run() {
        try {
            finished = true
            val success = downloadTile(tile)
            if (!isCancelled) {
                executor.notifyLoadResult(callback, if (success) LoadSuccess else LoadFail, tile)
            }
        } catch (e: SocketTimeoutException) {
            ErrorLog.logException(e)
            if (!isCancelled) {
                executor.notifyLoadResult(callback, LoadFail, tile)
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            // tileFile is still null if the failure happened before the cache path was looked up.
            if (tileFile != null && tileFile!!.exists()) {
                tileFile!!.delete()
            }
            if (!isCancelled) {
                executor.notifyLoadResult(callback, RetrieveFail, tile)
            }
        } finally {
            // The tile is released in the finally block, so it is released on success, failure and
            // cancellation alike.
            executor.release(tile)
            finished = false
        }
    }

    companion object
}
