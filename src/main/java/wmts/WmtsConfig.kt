package wmts

/**
 * What a [WmtsTileSource] requests from a service: the tile matrix set, the layer (empty or null:
 * the first layer of the capabilities), the style (null: the layer's default) and the image format
 * (null: the layer's first format).
 */
class WmtsConfig(
    val capabilities: WmtsCapabilities,
    val tileMatrixSet: String,
    layers: String? = null,
    var style: String? = null
) {
    var layers: String? = layers

    var imgFormat: String? = null
}
