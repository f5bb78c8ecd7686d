package wms

/**
 * The parameters of WMS GetMap requests: service url, version, the EPSG code of the request's
 * coordinate reference system, layers, image format and style.
 *
 * EPSG codes 3857, 900913, 102100 and 102113 (web mercator) request the tile's bounds in meters;
 * 4326 and 432623857 (geographic coordinates on the web mercator tile grid) request them in degrees.
 */
class WmsParams @JvmOverloads constructor(
    val version: WmsVersion,
    val baseUrl: String,
    val epsgCode: Int,
    var layers: String?,
    val imageFormat: String,
    val style: String? = ""
) {

    /** Whether the background of the images is transparent (overlays). */
    @set:JvmName("transparentValue")
    var isTransparent: Boolean = false

    /** Extra query parameters appended to every request (e.g. "&key=..."). */
    var urlSuffix: String? = null

    fun setTransparent(transparent: Boolean) {
        isTransparent = transparent
    }

    companion object {
        @JvmStatic
        fun create(
            version: String?, baseUrl: String, epsgCode: Int, layers: String?, imageFormat: String, style: String?
        ): WmsParams = WmsParams(WmsVersion.fromString(version), baseUrl, epsgCode, layers, imageFormat, style)
    }
}
