package wms

import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Loads and reads WMS GetCapabilities documents (versions 1.1.1 and 1.3.0).
 */
class CapsInfoFetcher {

    /**
     * Downloads and reads the capabilities at [url].
     *
     * @throws IOException if the document cannot be loaded.
     */
    fun fetch(url: String): WmsCapabilities {
        val con = app.util.HostRedirect.url(url).openConnection() as HttpURLConnection
        val bytes = try {
            con.connectTimeout = TIMEOUT_MS
            con.readTimeout = TIMEOUT_MS
            if (con.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${con.responseCode} for $url")
            }
            con.inputStream.use { it.readBytes() }
        } finally {
            con.disconnect()
        }
        return parse(bytes)
    }

    /** Reads a capabilities document. */
    fun parse(document: ByteArray): WmsCapabilities {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        val root = factory.newDocumentBuilder().parse(ByteArrayInputStream(document)).documentElement
        val version = WmsVersion.fromString(root.getAttribute("version"))

        val service = child(root, "Service")
        val capability = child(root, "Capability")
        val getMap = capability?.let { child(it, "Request") }?.let { child(it, "GetMap") }
        val formats = getMap?.let { gm -> children(gm, "Format").mapNotNull { it.textContent?.trim() } } ?: emptyList()
        val getMapUrl = getMap?.let { gm ->
            children(gm, "DCPType").firstNotNullOfOrNull { dcp ->
                child(dcp, "HTTP")?.let { child(it, "Get") }?.let { child(it, "OnlineResource") }
                    ?.let { it.getAttributeNS(XLINK_NS, "href").ifEmpty { it.getAttribute("xlink:href") } }
                    ?.takeIf { it.isNotEmpty() }
            }
        }

        val layers = ArrayList<WmsCapabilities.Layer>()
        capability?.let { cap -> children(cap, "Layer").forEach { readLayer(it, null, null, emptyList(), layers) } }
        return WmsCapabilities(version, service?.let { childText(it, "Title") }, getMapUrl, formats, layers)
    }

    /** Adds [le] (if named) and its sub layers; scale limits and CRS are inherited. */
    private fun readLayer(le: Element, minScale: Double?, maxScale: Double?, crs: List<String>, out: MutableList<WmsCapabilities.Layer>) {
        val min = childText(le, "MinScaleDenominator")?.toDoubleOrNull() ?: minScale
        val max = childText(le, "MaxScaleDenominator")?.toDoubleOrNull() ?: maxScale
        val layerCrs = crs + children(le, "CRS").mapNotNull { it.textContent?.trim() } +
            children(le, "SRS").mapNotNull { it.textContent?.trim() }
        childText(le, "Name")?.let { name ->
            out.add(WmsCapabilities.Layer(name, childText(le, "Title"), min, max, layerCrs, children(le, "Layer").isNotEmpty()))
        }
        children(le, "Layer").forEach { readLayer(it, min, max, layerCrs, out) }
    }

    companion object {
        private const val XLINK_NS = "http://www.w3.org/1999/xlink"
        private const val TIMEOUT_MS = 30000

        private fun children(parent: Element, localName: String): List<Element> {
            val result = ArrayList<Element>()
            val nodes = parent.childNodes
            for (i in 0 until nodes.length) {
                val n = nodes.item(i)
                if (n is Element && (n.localName ?: n.nodeName.substringAfter(':')) == localName) {
                    result.add(n)
                }
            }
            return result
        }

        private fun child(parent: Element, localName: String): Element? = children(parent, localName).firstOrNull()

        private fun childText(parent: Element, localName: String): String? =
            child(parent, localName)?.textContent?.trim()?.takeIf { it.isNotEmpty() }
    }
}
