package wms

/**
 * Builds the GetCapabilities request url of a WMS service.
 */
object WmsCapabilitiesFactory {

    /** The GetCapabilities url of the service at [baseUrl] for protocol [version] (e.g. "1.3.0"). */
    @JvmStatic
    fun create(baseUrl: String, version: String): String {
        val sep = if (!baseUrl.contains('?')) "?" else if (baseUrl.endsWith("?") || baseUrl.endsWith("&")) "" else "&"
        return "$baseUrl${sep}SERVICE=WMS&REQUEST=GetCapabilities&VERSION=$version"
    }
}
