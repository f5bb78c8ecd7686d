package app.util

/**
 * Allows to build the url for a local copy of a tile layer.
 */
abstract class TileUrlBuilder(localBasePath: String, private val imgFileExt: String) : TileUrlProvider {
    private val baseUrl: String

    init {
        baseUrl = if (localBasePath.endsWith("/") == false) "$localBasePath/" else localBasePath
    }

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String {
        val sb = StringBuilder()
        sb.append(baseUrl)
        sb.append(zoom)
        sb.append("/$x/$y")
        sb.append(imgFileExt) // file format

        return sb.toString()
    }

    /**
     * Default Tile UrlBuilder using the format  base/zoom/x/y
     *
     * @param fileExt The tile format extension, e.g. ".png"
     */
    class DefaultTileUrlBuilder(localBasePath: String, fileExt: String?) : TileUrlBuilder(localBasePath, fileExt ?: "")
}
