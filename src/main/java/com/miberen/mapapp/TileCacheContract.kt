package com.miberen.mapapp

/**
 * Implemented by layers whose tile server url comes from a [TileServerLoader]: the loader tells
 * them when the url is known and when loading it failed.
 */
interface TileCacheContract {

    /**
     * The tile server url has been loaded.
     */
    fun onLoaded()

    /**
     * Loading the tile server url failed.
     *
     * @param errMsg the error text, if any.
     */
    fun reportError(errMsg: String?)
}
