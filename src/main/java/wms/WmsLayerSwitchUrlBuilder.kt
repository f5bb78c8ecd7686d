package wms

/**
 * A [WmsTileSource] that requests other layers depending on the zoom level.
 */
class WmsLayerSwitchUrlBuilder private constructor(
    params: WmsParams,
    private val layersByZoom: Map<Int, String>
) : WmsTileSource(params) {

    /** The layers of the highest zoom level entry not above [zoom]; the lowest entry below that. */
    override fun layersFor(zoom: Int): String? {
        val key = layersByZoom.keys.filter { it <= zoom }.maxOrNull() ?: layersByZoom.keys.minOrNull()
        return key?.let { layersByZoom[it] } ?: params.layers
    }

    companion object {
        /** The layers per zoom level are given (e.g. parsed from "a[0-2],b[3]"). */
        /**
         * The layers per zoom level follow from the scale limits of the (not grouping) layers in
         * [caps]; the scale of zoom level z is that of the EPSG:3857 scale set.
         */
        @JvmStatic
        fun create(caps: WmsCapabilities, epsgCode: Int, imageFormat: String): WmsLayerSwitchUrlBuilder {
            val base = caps.getMapUrl ?: throw IllegalArgumentException("WMS capabilities without GetMap url")
            val leafLayers = caps.layers.filter { !it.isGroup }
            val byZoom = LinkedHashMap<Int, String>()
            for (z in 0..MAX_ZOOM) {
                val scale = ZOOM0_SCALE_DENOMINATOR / (1L shl z)
                val names = leafLayers.filter { it.isVisibleAt(scale) }.map { it.name }
                if (names.isNotEmpty()) {
                    byZoom[z] = names.joinToString(",")
                }
            }
            val params = WmsParams(caps.version, base, epsgCode, leafLayers.joinToString(",") { it.name }, imageFormat)
            return WmsLayerSwitchUrlBuilder(params, byZoom)
        }

        private const val MAX_ZOOM = 22

        /** The scale denominator of zoom level 0 of the EPSG:3857 (Google) scale set. */
        private const val ZOOM0_SCALE_DENOMINATOR = 559082264.0287178

        @JvmStatic
        fun createManual(params: WmsParams, layersByZoom: Map<Int, String>): WmsLayerSwitchUrlBuilder =
            WmsLayerSwitchUrlBuilder(params, layersByZoom)
    }
}
