/*
 * Builds WMS GetMap urls for tiles of the web mercator grid. buildTileUrl asks for a 256 pixel
 * square through the public buildUrl, which takes the layers from layersFor(zoom). A subclass such
 * as WmsLayerSwitchUrlBuilder can override layersFor to change the layers by zoom. The private
 * buildUrl then works out the tile's bounds, in degrees or in meters depending on the EPSG code,
 * and writes the query. All request settings, including urlSuffix, are read from the shared
 * WmsParams on each call.
 */
package wms

import com.miberen.mapapp.OverlaySource
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

/**
 * Builds the WMS GetMap url of each tile of the web mercator tile grid (x, y, zoom).
 */
open class WmsTileSource(val params: WmsParams) : OverlaySource {

    /**
     * Has no field of its own: it reads and writes params.urlSuffix, so a change reaches every
     * source built on the same WmsParams.
     */
    var urlSuffix: String?
        get() = params.urlSuffix
        set(value) {
            params.urlSuffix = value
        }

    override fun getZoomLevel(): Int = 0

    override fun getMinZoom(zoomLevel: Int): Int = 0

    override fun getMaxZoom(zoomLevel: Int): Int = 0

    override fun getUrl(): String = params.baseUrl

    override fun getProviderName(): String = "wms"

    override fun buildTileUrl(x: Long, y: Long, zoom: Int): String = buildUrl(x, y, zoom, TILE_SIZE, TILE_SIZE)

    /** The GetMap url of tile x/y at [zoom], for an image of [width] x [height] pixels. */
    fun buildUrl(x: Long, y: Long, zoom: Int, width: Int, height: Int): String =
        buildUrl(x, y, zoom, width, height, layersFor(zoom))

    /** The layers requested at [zoom]. */
    protected open fun layersFor(zoom: Int): String? = params.layers

    /**
     * The bbox array is always minX, minY, maxX, maxY; only the order of writing it changes below.
     */
    private fun buildUrl(x: Long, y: Long, zoom: Int, width: Int, height: Int, layers: String?): String {
        val geographic = isGeographic(params.epsgCode)
        val bbox = if (geographic) degreesBounds(x, y, zoom) else mercatorBounds(x, y, zoom)
        val v130 = params.version == WmsVersion.V1_3_0
        val base = params.baseUrl
        val sb = StringBuilder(base)
        // Joins the query like WmsCapabilitiesFactory: "a" gives "a?", "a?x=1" gives "a?x=1&", and
        // "a?" or "a?x=1&" are left as they are.
        if (!base.contains('?')) {
            sb.append('?')
        } else if (!base.endsWith("?") && !base.endsWith("&")) {
            sb.append('&')
        }
        sb.append("SERVICE=WMS&REQUEST=GetMap&VERSION=").append(params.version.versionString)
        sb.append("&LAYERS=").append(encode(layers ?: ""))
        sb.append("&STYLES=").append(encode(params.style ?: ""))
        // Codes 4326 and 432623857 are both sent as EPSG:4326. Their bounds are in degrees, while
        // other codes are sent unchanged with bounds in meters.
        sb.append(if (v130) "&CRS=" else "&SRS=").append("EPSG:").append(if (geographic) 4326 else params.epsgCode)
        sb.append("&BBOX=")
        if (geographic && v130) {
            // WMS 1.3.0 uses the axis order of EPSG:4326: latitude first
            sb.append(fmt(bbox[1])).append(',').append(fmt(bbox[0])).append(',')
                .append(fmt(bbox[3])).append(',').append(fmt(bbox[2]))
        } else {
            sb.append(fmt(bbox[0])).append(',').append(fmt(bbox[1])).append(',')
                .append(fmt(bbox[2])).append(',').append(fmt(bbox[3]))
        }
        sb.append("&WIDTH=").append(width).append("&HEIGHT=").append(height)
        sb.append("&FORMAT=").append(params.imageFormat)
        if (params.isTransparent) {
            sb.append("&TRANSPARENT=TRUE")
        }
        // Appended verbatim after FORMAT, so the suffix must bring its own leading '&'.
        params.urlSuffix?.let { sb.append(it) }
        return sb.toString()
    }

    companion object {
        private const val TILE_SIZE = 256
        private const val MERCATOR_EXTENT = 20037508.342789244

        private fun isGeographic(epsg: Int): Boolean = epsg == 4326 || epsg == 432623857

        /** minX, minY, maxX, maxY of the tile in web mercator meters. */
        private fun mercatorBounds(x: Long, y: Long, zoom: Int): DoubleArray {
            // Zoom 1, x=0, y=0: size is 20037508.34, so the bounds are -20037508.34, 0, 0,
            // 20037508.34, the north-west quarter. Rows count down from the north edge.
            val size = 2 * MERCATOR_EXTENT / (1L shl zoom)
            val minX = -MERCATOR_EXTENT + x * size
            val maxY = MERCATOR_EXTENT - y * size
            return doubleArrayOf(minX, maxY - size, minX + size, maxY)
        }

        /** minLon, minLat, maxLon, maxLat of the tile in degrees. */
        private fun degreesBounds(x: Long, y: Long, zoom: Int): DoubleArray {
            val n = (1L shl zoom).toDouble()
            // Row y+1 is the south edge, so it gives the minimum latitude. At zoom 0 the bounds
            // are -180, about -85.0511, 180, about 85.0511.
            return doubleArrayOf(lon(x, n), lat(y + 1, n), lon(x + 1, n), lat(y, n))
        }

        private fun lon(x: Long, n: Double): Double = x / n * 360.0 - 180.0

        /**
         * Inverse web mercator projection of a row edge: y=0 maps to the northern limit and y=n to
         * the southern limit.
         */
        private fun lat(y: Long, n: Double): Double = Math.toDegrees(atan(sinh(PI * (1 - 2 * y / n))))

        /**
         * Locale.US keeps '.' as the decimal separator, since a comma would clash with the commas
         * that split BBOX.
         */
        private fun fmt(v: Double): String = String.format(Locale.US, "%.6f", v)

        private fun encode(value: String): String = value.replace(" ", "%20")
    }
}
