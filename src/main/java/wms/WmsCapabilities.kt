package wms

/**
 * The parts of a WMS GetCapabilities document that map requests are built from.
 *
 * @property getMapUrl The GetMap endpoint (null if the document names none).
 * @property layers The named layers, in document order.
 */
class WmsCapabilities(
    val version: WmsVersion,
    val title: String?,
    val getMapUrl: String?,
    val formats: List<String>,
    val layers: List<Layer>
) {

    /**
     * A named layer; it is shown between [minScaleDenominator] and [maxScaleDenominator]
     * (null: no limit).
     */
    class Layer(
        val name: String,
        val title: String?,
        val minScaleDenominator: Double?,
        val maxScaleDenominator: Double?,
        val crs: List<String>,
        /** True if the layer groups sub layers (it draws them all). */
        val isGroup: Boolean = false
    ) {
        /** Whether the layer is shown at [scaleDenominator]. */
        fun isVisibleAt(scaleDenominator: Double): Boolean =
            (minScaleDenominator == null || scaleDenominator >= minScaleDenominator) &&
                (maxScaleDenominator == null || scaleDenominator <= maxScaleDenominator)
    }
}
