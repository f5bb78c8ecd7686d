package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import app.util.ErrorLog
import app.util.FileUtils
import util.SslContexts
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * Download a single tile with this class.
 */
open class TileDownloadTask3(

    /**
     * The tile-definition.
     */
    val tile: TileRequest,

    /**
     * The root for the downloaded tile/image-file.
     */
    protected val rootDir: File,

    /**
     * A listener that handles success or failure of the tile download.
     */
    protected val callback: TileDownloadListener
) : Runnable {

    private val clientLazy = lazy {
        MbTilesStore()
    }

    private val client: MbTilesStore
        get() = clientLazy.value

    /**
     * Value reported with a successful download; set while preparing the tile directory, 0 otherwise.
     */
    protected var cachedSize = 0
        private set

    /**
     * The cancelled state.
     */
    protected val cancelled = AtomicBoolean(false)

    /**
     * This listener will notify you when a tile is successfully downloaded or when this failed for
     * it.
     */
    interface TileDownloadListener {
        fun onTileFailed(tile: TileRequest)
        fun onTileDownloaded(tile: TileRequest, size: Int, cachedSize: Int)
    }

    /**
     * Download the file from the URL and place it in the right place.
     *
     * @param tileRequest The tile request.
     * @param urlConnection The connection to download from.
     * @return int - Size
     */
    private fun downloadToFile(tileRequest: TileRequest, urlConnection: URLConnection): Int {
        return tileRequest.relativePath?.let { relTilePath ->
            cachedSize = FileUtils.mkdirsWithNoMedia(rootDir, relTilePath, true)
            val tileFile = tileRequest.resolveFile(rootDir)
            try {
                BufferedInputStream(urlConnection.getInputStream()).use { ins ->
                    FileOutputStream(tileFile!!).use { fos ->
                        return ins.copyTo(fos).toInt()
                    }
                }
            } finally {
                // a cancelled download must not leave a partial tile behind
                if (cancelled.get())
                    tileFile?.delete()
            }
        } ?: 0
    }

    /**
     * Insert the tile into the SQL-Lite database.
     *
     * @param db The database to insert into.
     * @param tile The tile to insert.
     * @param urlConnection The connection to download from.
     * @return int - Size
     */
    private fun downloadToDatabase(db: SQLiteDatabase, tile: TileRequest, urlConnection: URLConnection): Int {
        var size = 0
        return try {
            BufferedInputStream(urlConnection.getInputStream()).use { ins ->
                size = client.insertTileStream(db, tile, ins)
            }
            size
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)

            size
        }
    }

    private fun applySslSocketFactory(connection: HttpsURLConnection) {
        try {
            connection.sslSocketFactory = sslContext.socketFactory
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }
    }

    override fun run() {
        try {
            if (cancelled.get())
                return

            val urlConn: URLConnection = app.util.HostRedirect.url(tile.url).openConnection()
            (urlConn as HttpURLConnection).apply {
                readTimeout = 7000
                connectTimeout = 7000
            }

            if (tile.tiledMapLayer.isReady && urlConn is HttpsURLConnection) {
                applySslSocketFactory(urlConn)
            }

            cachedSize = 0

            val db = tile.tiledMapLayer.database
            val downloaded = db?.let {
                downloadToDatabase(it, tile, urlConn)
            } ?: downloadToFile(tile, urlConn)

            if (cancelled.get()) {
                callback.onTileFailed(tile)
            } else if (downloaded > 0 && urlConn.responseCode == HttpURLConnection.HTTP_OK) {
                callback.onTileDownloaded(tile, downloaded, cachedSize)
            } else {
                callback.onTileFailed(tile)
            }
        } catch (e: InterruptedException) {
            callback.onTileFailed(tile)
            cancelled.set(true)
            Thread.currentThread().interrupt()
        } catch (e: SocketTimeoutException) {
            callback.onTileFailed(tile)
            ErrorLog.logExceptionWithTag(e)
        } catch (e: Exception) {
            callback.onTileFailed(tile)
            ErrorLog.logExceptionWithTag(e)
        }
    }

    companion object {
        /**
         * The shared SSL context for layers that need their own socket factory.
         */
        private val sslContext: SSLContext by lazy {
            SslContexts.create()
        }
    }
}
