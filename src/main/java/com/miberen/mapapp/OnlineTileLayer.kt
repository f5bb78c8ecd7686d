/*
 * Sets up a map layer whose tiles come from an online source. prefetch fetches the layer
 * description for atlId off the main thread, turns a successful JSON result into an OverlaySource
 * and installs it as tileProvider. If caching is disabled, the fetch returns nothing, the result
 * is not ok, or the connection fails, a fallback provider from the subclass is used instead, if
 * there is one. Tile bounds and tile paths are delegated to tileProvider, so before prefetch
 * installs one the layer reports zero minimums and no tile paths.
 */
package com.miberen.mapapp

import android.content.Context
import java.io.File
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Base class for display an online layer via tile-access.
 */
abstract class OnlineTileLayer(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    tileSize: Int,
    open val atlId: String,
    oobTileAssetName: String = "tile_oob_white_256.png"
) : OobTiledMapLayer(
    "",
    labelResId,
    localCacheName,
    imgFileExt,
    tileSize
) {

    /** The layer's id in the layer database (its "uuid" column); null when not registered. */
    open var uuid: String? = null

    protected var tileProvider: OverlaySource? = null
    /**
     * When false, prefetch skips the network request entirely and goes straight to the fallback
     * provider.
     */
    protected var cacheEnabled = true

    init {
        outOfBoundsTile = oobTileAssetName
        isVisible = false
    }

    /**
     * Without a provider the minimum tile index is 0 for every zoom.
     */
    override fun getMinTileX(zoom: Int): Int = tileProvider?.getMinTileX(zoom) ?: 0

    override fun getMinTileY(zoom: Int): Int = tileProvider?.getMinTileY(zoom) ?: 0

    /**
     * @return the fallback [OverlaySource] if an online usage fails.
     */
    protected open fun createFallbackProvider(): OverlaySource? = null

    /**
     * Null both while no provider is set and for tiles outside the layer's bounds.
     */
    override fun buildTilePath(x: Long, y: Long, zoom: Int): String? {
        return tileProvider?.let { tp ->
            if (isTileInBounds(x, y, zoom)) tp.buildTileUrl(x, y, zoom) else null
        }
    }

    /**
     * Load the layer information online and set up the tile provider.
     *
     * @param ctx The context.
     * @param callback For notifications.
     */
    override fun prefetch(ctx: Context, callback: TiledMapLayer.TileLoadListener): Boolean {
        // Offline, the layer is made visible and the error is reported synchronously, yet prefetch
        // still returns true.
        if (!RouteWebClient.hasConnectivity(ctx)) {
            isVisible = true
            callback.onTileError(
                this,
                TiledMapLayer.TileLoadListener.LoadError.ERR_NO_NETWORK_RETRY,
                null
            )
            return true
        }

        // The error is reported on the main thread, as the loaded tile is.
        suspend fun reportError(error: TiledMapLayer.TileLoadListener.LoadError) =
            withContext(Dispatchers.Main) { callback.onTileError(this@OnlineTileLayer, error, null) }

        CoroutineScope(Dispatchers.Main).launch {

            var rslt: OverlaySource? = null
            var tmpFallback: OverlaySource? = null

            // Network and JSON work runs on the IO dispatcher, and its outcome is passed out
            // through rslt and tmpFallback. These are applied to the layer after the block
            // returns, back on the main thread.
            withContext(Dispatchers.IO) {
                try {
                    if (!cacheEnabled) {
                        tmpFallback = createFallbackProvider()
                        return@withContext
                    }

                    val urlStr = RouteWebClient.buildLayersUrl(ctx, atlId)
                    val jsonRsltTxt = RouteWebClient.fetchText(ctx, urlStr)

                    if (jsonRsltTxt == null) {
                        tmpFallback = createFallbackProvider()
                        if (tmpFallback == null) {
                            reportError(TiledMapLayer.TileLoadListener.LoadError.ERR_NO_NETWORK_RETRY)
                        }
                    } else {
                        val jsonObj = JSONObject(jsonRsltTxt)
                        if (RouteWebClient.isResultOk(jsonObj)) {
                            // A provider is built only when the layer has a cache path, and its
                            // cache directory is cachePath resolved under the app's root storage
                            // directory.
                            val cpcp = cachePath
                            if (cpcp != null) {
                                val tmr = AppUtils.getRootStorageDir(ctx)
                                val cacheDir = File(tmr, cpcp)
                                rslt = TileUrlFactory.createFromResult(jsonObj, cacheDir)
                            }
                        } else {
                            tmpFallback = createFallbackProvider()
                            if (tmpFallback == null) {
                                reportError(TiledMapLayer.TileLoadListener.LoadError.ERR_NO_NETWORK_RETRY)
                            }
                        }
                    }
                } catch (je: JSONException) {
                    // Malformed JSON is reported as unknown without trying the fallback, unlike a
                    // connection failure.
                    reportError(TiledMapLayer.TileLoadListener.LoadError.ERR_UNKNOWN)
                } catch (ce: ConnectException) {
                    tmpFallback = createFallbackProvider()
                    if (tmpFallback == null) {
                        reportError(TiledMapLayer.TileLoadListener.LoadError.ERR_NO_NETWORK_RETRY)
                    }
                } catch (e: Exception) {
                    reportError(TiledMapLayer.TileLoadListener.LoadError.ERR_UNKNOWN)
                }
            }

            rslt?.let {
                tileProvider = it
                enabled = false
                callback.onTileLoaded(this@OnlineTileLayer, it.url)
            }
            // The fallback is applied only when no online provider was built. The listener learns
            // through an error code that the fallback is in use.
            if (rslt == null && tmpFallback != null) {
                tileProvider = tmpFallback
                enabled = false
                callback.onTileError(
                    this@OnlineTileLayer,
                    TiledMapLayer.TileLoadListener.LoadError.ERR_NO_TILESERVER_URL_USING_FALLBACK,
                    "Using fallback URL Builder"
                )
            }
            // This runs whatever the outcome, so the layer becomes visible even when only an error
            // was reported.
            isVisible = true
        }
        return true
    }
}
