/*
 * Builds the opening of a GPX document, for GPX 1.0 or 1.1: the XML declaration, the gpx root with
 * its version, namespace, creator and schema attributes, and the document name. The gpx root is
 * left open, so the caller appends the content and writes the closing gpx tag, as
 * GpxWaypointWriter does.
 */
package app.gpx

import app.util.KmlTags

/**
 * Creates the GPX10/11 root and metadata elements.
 *
 * @param creator Value of the creator attribute. If null a default name is used.
 */
class GpxDocument(creator: String?) {

    /**
     * A null creator falls back to a fixed default, so the creator attribute is always filled.
     */
    private val creator = creator ?: "GEOTRAIL"

    fun gpx10(name: String): String {
        val keys = arrayOf<String?>("version", "xmlns", "creator", "xmlns:xsi", "xsi:schemaLocation")
        val vals = arrayOf<String?>(
            "1.0",
            "http://www.topografix.com/GPX/1/0",
            creator,
            "http://www.w3.org/2001/XMLSchema-instance",
            "http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd"
        )
        // GPX 1.0 has no metadata element, so the escaped name sits directly under gpx.
        return StringBuilder()
            .append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n")
            .append(KmlTags.rootTag("gpx", keys, vals))
            .append(KmlTags.element("name", KmlTags.escape(name)))
            .toString()
    }

    fun gpx11(name: String): String {
        val keys = arrayOf<String?>("version", "xmlns", "creator", "xmlns:xsi", "xsi:schemaLocation")
        val vals = arrayOf<String?>(
            "1.1",
            "http://www.topografix.com/GPX/1/1",
            creator,
            "http://www.w3.org/2001/XMLSchema-instance",
            "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd"
        )
        // GPX 1.1 wraps the name, and a link with its text child, in a metadata element, which is
        // closed here while gpx stays open.
        return StringBuilder()
            .append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n")
            .append(KmlTags.rootTag("gpx", keys, vals))
            .append(KmlTags.openTagLine("metadata"))
            .append(KmlTags.element("name", KmlTags.escape(name)))
            .append(KmlTags.tagWithAttr("link", "href", "http://www.geotrail.example"))
            .append(KmlTags.element("text", "GEOTRAIL"))
            .append(KmlTags.closeTag("link"))
            .append(KmlTags.closeTag("metadata"))
            .toString()
    }

    companion object
}
