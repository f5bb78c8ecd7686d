package wms

import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

/**
 * What the WMS and WMTS capabilities readers share: the download of a document, its root element
 * and the lookup of child elements by their local name.
 */
object CapsXml {
    const val XLINK_NS = "http://www.w3.org/1999/xlink"
    private const val TIMEOUT_MS = 30000

    /** @throws IOException if the document cannot be loaded. */
    fun download(url: String): ByteArray {
        val con = app.util.HostRedirect.url(url).openConnection() as HttpURLConnection
        try {
            con.connectTimeout = TIMEOUT_MS
            con.readTimeout = TIMEOUT_MS
            if (con.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${con.responseCode} for $url")
            }
            return con.inputStream.use { it.readBytes() }
        } finally {
            con.disconnect()
        }
    }

    fun root(document: ByteArray): Element {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        val builder = factory.newDocumentBuilder()
        // external entities and DTDs are read as empty, never fetched
        builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        return builder.parse(ByteArrayInputStream(document)).documentElement
    }

    fun children(parent: Element, localName: String): List<Element> {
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

    fun child(parent: Element, localName: String): Element? = children(parent, localName).firstOrNull()

    fun childText(parent: Element, localName: String): String? =
        child(parent, localName)?.textContent?.trim()?.takeIf { it.isNotEmpty() }
}
