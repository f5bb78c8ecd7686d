package wmts

import com.miberen.mapapp.OverlaySource
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Builds the url of each tile of the web mercator tile grid (x, y, zoom) from WMTS capabilities:
 * with the layer's REST template when it has one, otherwise as KVP GetTile request.
 */
class WmtsTileSource(val config: WmtsConfig) : OverlaySource {

    /** Appended to every tile url. */
    var urlSuffix: String? = null

    private val caps = config.capabilities

    private val layer: WmtsCapabilities.Layer? = caps.findLayer(config.layers)

    private val matrixSet: WmtsCapabilities.TileMatrixSet? =
        caps.findTileMatrixSet(config.tileMatrixSet)
            ?: layer?.let { l -> caps.tileMatrixSets.firstOrNull { it.identifier in l.tileMatrixSetIds } }

    private val isMercator: Boolean = matrixSet?.crs?.let { crs ->
        MERCATOR_CODES.any { crs.contains(it) }
    } ?: false

    /** The tile matrices by zoom level. */
    private val matricesByZoom: Map<Int, WmtsCapabilities.TileMatrix> = HashMap<Int, WmtsCapabilities.TileMatrix>().apply {
        matrixSet?.matrices?.forEach { m -> zoomOf(m)?.let { z -> put(z, m) } }
    }

    private fun zoomOf(m: WmtsCapabilities.TileMatrix): Int? = when (caps.zoomMode) {
        WmtsBuilder.Options.Mode.FromMatrixID -> m.identifier.substringAfterLast(':').toIntOrNull()
        WmtsBuilder.Options.Mode.CalcEPSG3857ZoomLevels ->
            if (m.scaleDenominator > 0) (ln(ZOOM0_SCALE_DENOMINATOR / m.scaleDenominator) / ln(2.0)).roundToInt() else null
    }

    /** Tile span in meters of a matrix (OGC standard pixel of 0.28 mm). */
    private fun tileSpan(m: WmtsCapabilities.TileMatrix): Double = m.tileWidth * m.scaleDenominator * 0.00028

    /** The column of the web mercator grid where the matrix starts. */
    private fun colOffset(m: WmtsCapabilities.TileMatrix): Long =
        if (isMercator) ((m.topLeftX + ORIGIN_SHIFT) / tileSpan(m)).roundToLong() else 0L

    /** The row of the web mercator grid where the matrix starts. */
    private fun rowOffset(m: WmtsCapabilities.TileMatrix): Long =
        if (isMercator) ((ORIGIN_SHIFT - m.topLeftY) / tileSpan(m)).roundToLong() else 0L

    private val format: String
        get() = config.imgFormat?.takeIf { it.isNotEmpty() } ?: layer?.formats?.firstOrNull() ?: "image/png"

    private val style: String
        get() = config.style?.takeIf { it.isNotEmpty() } ?: layer?.defaultStyle ?: "default"

    override fun getZoomLevel(): Int = matricesByZoom.keys.minOrNull() ?: 0

    override fun getMinZoom(zoomLevel: Int): Int = matricesByZoom.keys.minOrNull() ?: 0

    override fun getMaxZoom(zoomLevel: Int): Int = matricesByZoom.keys.maxOrNull() ?: 0

    override fun getUrl(): String = template() ?: caps.getTileUrl ?: ""

    override fun getProviderName(): String = "wmts"

    override fun getMinTileX(zoom: Int): Int = matricesByZoom[zoom]?.let { colOffset(it).toInt() } ?: 0

    override fun getMinTileY(zoom: Int): Int = matricesByZoom[zoom]?.let { rowOffset(it).toInt() } ?: 0

    private fun template(): String? {
        val templates = layer?.tileTemplates ?: return null
        return templates[format] ?: templates.values.firstOrNull()
    }

    override fun buildTileUrl(x: Long, y: Long, zoom: Int): String {
        val l = layer ?: throw IllegalStateException("WMTS capabilities without layer ${config.layers}")
        val m = matricesByZoom[zoom]
        val matrixId = m?.identifier ?: zoom.toString()
        val col = x - (m?.let { colOffset(it) } ?: 0L)
        val row = y - (m?.let { rowOffset(it) } ?: 0L)
        val setId = matrixSet?.identifier ?: config.tileMatrixSet

        val tmpl = template()
        val url = if (tmpl != null) {
            tmpl.replace("{TileMatrixSet}", setId, true)
                .replace("{TileMatrix}", matrixId, true)
                .replace("{TileRow}", row.toString(), true)
                .replace("{TileCol}", col.toString(), true)
                .replace("{Style}", style, true)
                .replace("{Layer}", l.identifier, true)
        } else {
            val base = caps.getTileUrl ?: throw IllegalStateException("WMTS capabilities without GetTile url")
            val sb = StringBuilder(base)
            if (!base.contains('?')) {
                sb.append('?')
            } else if (!base.endsWith("?") && !base.endsWith("&")) {
                sb.append('&')
            }
            sb.append("SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0")
            sb.append("&LAYER=").append(l.identifier)
            sb.append("&STYLE=").append(style)
            sb.append("&TILEMATRIXSET=").append(setId)
            sb.append("&TILEMATRIX=").append(matrixId)
            sb.append("&TILEROW=").append(row)
            sb.append("&TILECOL=").append(col)
            sb.append("&FORMAT=").append(format)
            sb.toString()
        }
        return urlSuffix?.let { url + it } ?: url
    }

    companion object {
        /** Half the extent of the web mercator plane in meters. */
        private const val ORIGIN_SHIFT = 20037508.342789244

        /** The scale denominator of zoom level 0 of the EPSG:3857 (Google) scale set. */
        private const val ZOOM0_SCALE_DENOMINATOR = 559082264.0287178

        private val MERCATOR_CODES = listOf("3857", "900913", "102100", "3785", "102113")
    }
}
