package wmts

import app.util.ErrorLog
import org.w3c.dom.Element
import java.io.File
import java.io.IOException
import wms.CapsXml
import wms.CapsXml.XLINK_NS
import wms.CapsXml.child
import wms.CapsXml.childText
import wms.CapsXml.children

/**
 * Loads and reads WMTS GetCapabilities documents into [WmtsCapabilities].
 */
class WmtsBuilder(private val options: Options = Options()) {

    /**
     * @property mode How the zoom level of a tile matrix is found.
     */
    open class Options(val mode: Options.Mode = Options.Mode.FromMatrixID) {

        enum class Mode {
            /** The tile matrix identifier is the zoom level (e.g. "5" or "EPSG:3857:5"). */
            FromMatrixID,

            /** The zoom level follows from the scale denominator (EPSG:3857 / Google scale set). */
            CalcEPSG3857ZoomLevels
        }
    }

    /**
     * Downloads and reads the capabilities at [url].
     *
     * @return the capabilities, or null if they could not be loaded or read.
     */
    fun fromUrl(url: String): WmtsCapabilities? {
        return try {
            parse(CapsXml.download(capabilitiesUrl(url)))
        } catch (e: Exception) {
            ErrorLog.logException(e)
            null
        }
    }

    /**
     * Downloads the capabilities at [url] and keeps a copy in [cacheDir]; when the download fails
     * the copy is read instead.
     *
     * @throws IOException if neither the download nor a copy is available.
     */
    fun fetchCapabilities(url: String, cacheDir: File): WmtsCapabilities {
        val cacheFile = File(cacheDir, CACHE_FILE_NAME)
        val bytes = try {
            CapsXml.download(capabilitiesUrl(url)).also { data ->
                try {
                    cacheDir.mkdirs()
                    cacheFile.writeBytes(data)
                } catch (e: IOException) {
                    ErrorLog.logException(e)
                }
            }
        } catch (e: IOException) {
            if (!cacheFile.isFile) throw e
            cacheFile.readBytes()
        }
        return parse(bytes)
    }

    /** Reads a capabilities document. */
    fun parse(document: ByteArray): WmtsCapabilities {
        val root = CapsXml.root(document)

        val layers = ArrayList<WmtsCapabilities.Layer>()
        val matrixSets = ArrayList<WmtsCapabilities.TileMatrixSet>()
        child(root, "Contents")?.let { contents ->
            for (le in children(contents, "Layer")) {
                readLayer(le)?.let { layers.add(it) }
            }
            for (tms in children(contents, "TileMatrixSet")) {
                readTileMatrixSet(tms)?.let { matrixSets.add(it) }
            }
        }
        return WmtsCapabilities(layers, matrixSets, readGetTileUrl(root), options.mode)
    }

    private fun readLayer(le: Element): WmtsCapabilities.Layer? {
        val id = childText(le, "Identifier") ?: return null
        val formats = children(le, "Format").mapNotNull { it.textContent?.trim() }
        val styles = ArrayList<String>()
        var defaultStyle: String? = null
        for (se in children(le, "Style")) {
            val sid = childText(se, "Identifier") ?: continue
            styles.add(sid)
            if (se.getAttribute("isDefault").equals("true", true)) {
                defaultStyle = sid
            }
        }
        val setIds = children(le, "TileMatrixSetLink").mapNotNull { childText(it, "TileMatrixSet") }
        val templates = LinkedHashMap<String, String>()
        for (re in children(le, "ResourceURL")) {
            if (re.getAttribute("resourceType") == "tile") {
                templates[re.getAttribute("format")] = re.getAttribute("template")
            }
        }
        return WmtsCapabilities.Layer(id, formats, styles, defaultStyle ?: styles.firstOrNull(), setIds, templates)
    }

    private fun readTileMatrixSet(tms: Element): WmtsCapabilities.TileMatrixSet? {
        val id = childText(tms, "Identifier") ?: return null
        val crs = childText(tms, "SupportedCRS")
        val matrices = children(tms, "TileMatrix").mapNotNull { tm ->
            val mid = childText(tm, "Identifier") ?: return@mapNotNull null
            val corner = (childText(tm, "TopLeftCorner") ?: "0 0").split(Regex("\\s+"))
            WmtsCapabilities.TileMatrix(
                mid,
                childText(tm, "ScaleDenominator")?.toDoubleOrNull() ?: return@mapNotNull null,
                corner.getOrNull(0)?.toDoubleOrNull() ?: 0.0,
                corner.getOrNull(1)?.toDoubleOrNull() ?: 0.0,
                childText(tm, "TileWidth")?.toIntOrNull() ?: 256,
                childText(tm, "TileHeight")?.toIntOrNull() ?: 256,
                childText(tm, "MatrixWidth")?.toLongOrNull() ?: 0L,
                childText(tm, "MatrixHeight")?.toLongOrNull() ?: 0L
            )
        }
        return WmtsCapabilities.TileMatrixSet(id, crs, matrices)
    }

    /** The href of the KVP GetTile operation (a Get without constraint, or one allowing KVP). */
    private fun readGetTileUrl(root: Element): String? {
        val om = child(root, "OperationsMetadata") ?: return null
        val op = children(om, "Operation").firstOrNull { it.getAttribute("name") == "GetTile" } ?: return null
        for (dcp in children(op, "DCP")) {
            for (http in children(dcp, "HTTP")) {
                for (get in children(http, "Get")) {
                    val values = get.getElementsByTagNameNS("*", "Value")
                    var kvp = values.length == 0
                    for (i in 0 until values.length) {
                        if (values.item(i).textContent?.trim().equals("KVP", true)) kvp = true
                    }
                    if (kvp) {
                        val href = get.getAttributeNS(XLINK_NS, "href").ifEmpty { get.getAttribute("xlink:href") }
                        if (href.isNotEmpty()) return href
                    }
                }
            }
        }
        return null
    }

    companion object {
        private const val CACHE_FILE_NAME = "wmts_capabilities.xml"

        /** A service url without a GetCapabilities request gets one appended. */
        private fun capabilitiesUrl(url: String): String {
            if (url.contains("GetCapabilities", true) || url.endsWith(".xml", true)) return url
            val sep = if (!url.contains('?')) "?" else if (url.endsWith("?") || url.endsWith("&")) "" else "&"
            return "$url${sep}SERVICE=WMTS&REQUEST=GetCapabilities&VERSION=1.0.0"
        }
    }
}
