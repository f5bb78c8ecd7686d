package app.util

/**
 * Gives the address (URL or local path) of a map tile.
 */
interface TileUrlProvider {
    fun getTileUrl(x: Long, y: Long, zoom: Int): String
}
