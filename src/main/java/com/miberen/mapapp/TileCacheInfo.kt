package com.miberen.mapapp

/**
 * An online layer whose tiles come from a tile server url (the last constructor argument, kept in
 * [baseUrl]) when the app's layer service names no source.
 */
abstract class TileCacheInfo(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    atlId: String,
    defaultTileUrl: String
) : OnlineTileLayer(labelResId, localCacheName, imgFileExt, maxZoomLevel, atlId) {

    init {
        baseUrl = defaultTileUrl
    }

    /** The server settings of this layer. */
    fun serverInfo(): ServerInfo = ServerInfo(baseUrl)

    /**
     * @property url The tile server url of the layer.
     */
    class ServerInfo(private val url: String?) {
        fun baseUrl(): String? = url
    }
}
