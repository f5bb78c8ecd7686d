/*
 * Resolves the base URL of a tiled map layer by asking a layer service about one or more layer ids
 * and writing the answer into the layer. load checks connectivity, builds the request URL and
 * fetches JSON asynchronously. handleResponse uses the first entry of the "result" array as the
 * active tile URL and suffix, and keeps every entry in serverInfos. JSON and network errors both
 * go through reportError, which switches to fallbackURL when one is given. isReady starts true and
 * becomes false once either path has set a URL.
 */
package com.miberen.mapapp

import AppRes.CommonStrings
import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import app.util.ErrorTextResolver

/**
 * Loads a tile URL either using an URL provided or using the layer service.
 *
 */
class TileServerLoader private constructor(private val tcInfo: TiledMapLayer, private val atlLayerIds: Array<String>,
                       private val fallbackURL: String?) {

    /**
     * Public entry point for a single layer id; the private constructor takes the array.
     */
    constructor(tcInfo: TiledMapLayer, atlLayerId: String, fallbackURL: String?) :
            this(tcInfo, arrayOf(atlLayerId), fallbackURL)

    var tileUrl: String? = null
        private set
    var suffix: String? = null
        private set

    var isReady = true
        private set

    fun load(ctx: Context, callback: TiledMapLayer.TileLoadListener): Boolean {
        val rwc = RouteWebClient
        if (!rwc.hasConnectivity(ctx)) {
            callback.onTileError(tcInfo, TiledMapLayer.TileLoadListener.LoadError.ERR_NO_NETWORK_RETRY, null)
            // Returns true even though no request was sent; the retry error code tells the
            // listener what happened.
            return true
        }
        val url = rwc.buildLayersUrl(ctx, *atlLayerIds)
        rwc.fetchAsync(ctx, url, JsonListener { obj -> handleResponse(obj, callback) }, object : ErrorListener {
            override fun onError(errorCode: ErrorListener.ErrorCode, errorMsg: String?) {
                this@TileServerLoader.reportError(callback, errorMsg ?: ctx.getString(CommonStrings.genericError))
            }
        })
        return true
    }

    class TileServerInfo(private val result: JSONObject, private val baseUrl: String, private val suffix: String?)

    private val serverInfos = mutableListOf<TileServerInfo>()

    /**
     * Example: a result of [{"tsUrl":"A"},{"tsUrl":"B","suffix":"s"}] sets tileUrl to A and suffix
     * to null, and adds two TileServerInfo entries.
     */
    private fun handleResponse(resp: JSONObject, cb: TiledMapLayer.TileLoadListener) {
        try {
            val jResults = resp.getJSONArray("result")
            // An empty result leaves the loader untouched
            if (jResults.length() > 0) {
                var url: String
                var suffix: String?
                for (i in 0 until jResults.length()) {
                    val jResult = jResults.getJSONObject(i)
                    url = jResult.getString("tsUrl")
                    // suffix is optional; a missing key gives null instead of throwing
                    // JSONException.
                    suffix = if (jResult.has("suffix")) jResult.getString("suffix") else null
                    if (i == 0) {
                        this.tileUrl = url
                        this.tcInfo.baseUrl = url
                        this.suffix = suffix
                    }

                    serverInfos.add(TileServerInfo(jResult, url, suffix))
                }
                (tcInfo as? TileCacheContract)?.onLoaded()
                isReady = false
                cb.onTileLoaded(tcInfo, null)
            }
        } catch (e: JSONException) {
            this.reportError(cb, ErrorTextResolver.getErrorText(e))
        }
    }

    /**
     * With a fallback, the tile URL and the layer's base URL both become fallbackURL and the error
     * code says so. In both cases a TileCacheContract layer is notified.
     */
    internal fun reportError(cb: TiledMapLayer.TileLoadListener, msg: String?) {
        if (fallbackURL != null) {
            tileUrl = fallbackURL
            tcInfo.baseUrl = fallbackURL
            isReady = false
            cb.onTileError(tcInfo, TiledMapLayer.TileLoadListener.LoadError.ERR_NO_TILESERVER_URL_USING_FALLBACK, msg)
        } else {
            cb.onTileError(tcInfo, TiledMapLayer.TileLoadListener.LoadError.ERR_UNKNOWN, msg)
        }
        (tcInfo as? TileCacheContract)?.reportError(msg)
    }
}
