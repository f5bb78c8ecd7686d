package wmts

/**
 * The parts of a WMTS GetCapabilities document that tile urls are built from: the layers, the
 * tile matrix sets and the KVP GetTile endpoint.
 */
class WmtsCapabilities(
    val layers: List<Layer>,
    val tileMatrixSets: List<TileMatrixSet>,
    /** The KVP GetTile endpoint of the OperationsMetadata; null if the service offers REST only. */
    val getTileUrl: String?,
    /** How zoom levels are derived from the tile matrices. */
    val zoomMode: WmtsBuilder.Options.Mode
) {

    /**
     * @property tileTemplates REST tile url templates by image format.
     */
    class Layer(
        val identifier: String,
        val formats: List<String>,
        val styles: List<String>,
        val defaultStyle: String?,
        val tileMatrixSetIds: List<String>,
        val tileTemplates: Map<String, String>
    )

    class TileMatrix(
        val identifier: String,
        val scaleDenominator: Double,
        val topLeftX: Double,
        val topLeftY: Double,
        val tileWidth: Int,
        val tileHeight: Int,
        val matrixWidth: Long,
        val matrixHeight: Long
    )

    class TileMatrixSet(val identifier: String, val crs: String?, val matrices: List<TileMatrix>)

    /** The layer with the given identifier; the first layer when [identifier] is null or empty. */
    fun findLayer(identifier: String?): Layer? =
        if (identifier.isNullOrEmpty()) layers.firstOrNull() else layers.firstOrNull { it.identifier == identifier }

    fun findTileMatrixSet(identifier: String): TileMatrixSet? = tileMatrixSets.firstOrNull { it.identifier == identifier }
}
