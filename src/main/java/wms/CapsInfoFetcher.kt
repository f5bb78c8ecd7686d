/*
 * Turns a WMS GetCapabilities XML document into a WmsCapabilities value: version, service title,
 * GetMap URL and formats, and a flat list of named layers. fetch downloads through CapsXml and
 * then parses. readLayer walks nested Layer elements recursively and passes scale limits and CRS
 * lists down.
 */
package wms

import org.w3c.dom.Element
import java.io.IOException
import wms.CapsXml.XLINK_NS
import wms.CapsXml.child
import wms.CapsXml.childText
import wms.CapsXml.children

/**
 * Loads and reads WMS GetCapabilities documents (versions 1.1.1 and 1.3.0).
 */
class CapsInfoFetcher {

    /**
     * Downloads and reads the capabilities at [url].
     *
     * @throws IOException if the document cannot be loaded.
     */
    fun fetch(url: String): WmsCapabilities = parse(CapsXml.download(url))

    /** Reads a capabilities document. */
    fun parse(document: ByteArray): WmsCapabilities {
        val root = CapsXml.root(document)
        val version = WmsVersion.fromString(root.getAttribute("version"))

        val service = child(root, "Service")
        val capability = child(root, "Capability")
        val getMap = capability?.let { child(it, "Request") }?.let { child(it, "GetMap") }
        val formats = getMap?.let { gm -> children(gm, "Format").mapNotNull { it.textContent?.trim() } } ?: emptyList()
        // Uses the first DCPType whose HTTP Get OnlineResource has a non-empty href. The
        // namespaced xlink attribute is tried first, then the literal xlink:href name.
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
        // A layer's own scale denominators override its parent's, and missing or unparsable ones
        // are inherited.
        val min = childText(le, "MinScaleDenominator")?.toDoubleOrNull() ?: minScale
        val max = childText(le, "MaxScaleDenominator")?.toDoubleOrNull() ?: maxScale
        // CRS lists accumulate: a child gets its parent's entries plus its own CRS and SRS values,
        // with duplicates kept.
        val layerCrs = crs + children(le, "CRS").mapNotNull { it.textContent?.trim() } +
            children(le, "SRS").mapNotNull { it.textContent?.trim() }
        // Unnamed layers are left out, but their children are still walked; the last argument
        // records whether a layer has sub layers.
        childText(le, "Name")?.let { name ->
            out.add(WmsCapabilities.Layer(name, childText(le, "Title"), min, max, layerCrs, children(le, "Layer").isNotEmpty()))
        }
        children(le, "Layer").forEach { readLayer(it, min, max, layerCrs, out) }
    }
}
