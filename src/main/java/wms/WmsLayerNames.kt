package wms

/**
 * The WMS LAYERS parameter: a comma separated list of layer names.
 */
object WmsLayerNames {

    fun split(names: String): List<String> = names.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
