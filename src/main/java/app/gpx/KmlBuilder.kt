/*
 * Builds KML fragments, either as strings or written to a Writer, and parses KML coordinate
 * tuples. The style methods return Style elements that an exporter writes into a document and then
 * references by id through styleUrl. The extended-data methods stream Data name/value pairs inside
 * ExtendedData, each through writeData, which drops empty values. Coordinate parsing goes through
 * one private parser that fills a LatLonAlt in place, and the public wrappers turn a failed parse
 * into null. writeKmz zips a finished KML file.
 */
package app.gpx

import android.content.Context
import app.util.DateFormatter
import app.util.DistanceFormatter
import app.util.FileUtils
import app.util.KmlTags
import app.util.LogUtil
import app.util.UnitFormatter
import geo.RouteInfo
import geo.TrackInfo
import geo.Waypoint
import java.io.File
import java.io.FileOutputStream
import java.io.Writer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.zip.ZipOutputStream

/**
 * Helper object to write KML styles and extended data and to parse KML coordinates.
 */
object KmlBuilder {
    /**
     * Shared by the distance, accuracy and elevation formatting below.
     */
    private val units = DistanceFormatter()
    /**
     * Parallel to namespaceUrls: entry i here is the attribute name for URL i there, so both
     * arrays must keep the same length and order when they are passed together as attributes of
     * the kml root element.
     */
    val namespaceNames: Array<String> = arrayOf("xmlns", "xmlns:gx")
    val namespaceUrls: Array<String> = arrayOf("http://earth.google.com/kml/2.2", "http://www.google.com/kml/ext/2.2")

    /**
     * Returns one Style with the given id, holding an IconStyle at scale 1 whose icon comes from
     * href; x and y give the hot spot in pixels.
     */
    private fun iconStyle(styleId: String, href: String, x: Int, y: Int): String {
        return StringBuilder(KmlTags.openTagWithAttr("Style", "id", styleId))
            .append(KmlTags.openTagInline("IconStyle")).append(KmlTags.floatElement("scale", 1.0f))
            .append(KmlTags.openTagInline("Icon")).append(KmlTags.element("href", href)).append(KmlTags.closeTag("Icon"))
            .append(KmlTags.elementWithAttrs("hotSpot", arrayOf("x", "y", "xunits", "yunits"), arrayOf(x.toString(), y.toString(), "pixels", "pixels")))
            .append(KmlTags.closeTag("IconStyle"))
            .append(KmlTags.closeTag("Style")).append("\n").toString()
    }

    /**
     * Creates a kmz file from the given kml file and removes the original kml file if [deleteSource] is set.
     *
     * @param doc  The kml document
     * @param kmzFile The destination file. It will get overwritten!
     */
    fun writeKmz(doc: File, kmzFile: File, deleteSource: Boolean = true) {
        // The zip is opened on kmzFile, replacing any previous contents. The source is deleted
        // only after addToZip returns; if that call throws, the delete is skipped and the stream
        // still closes.
        ZipOutputStream(FileOutputStream(kmzFile)).use { zos ->
            FileUtils.addToZip(zos, doc)
            if (deleteSource) doc.delete()
        }
    }

    fun simpleArrayField(nameVal: String, typeVal: String, displayName: String): String {
        return KmlTags.openTagWithAttrs("gx:SimpleArrayField", arrayOf("name", "type"), arrayOf(nameVal, typeVal)) +
                KmlTags.element("displayName", displayName) +
                KmlTags.closeTag("gx:SimpleArrayField")
    }

    /**
     * Both circle styles share the hot spot (32, 1) and differ only in icon image; a placemark
     * must reference the returned id as styleUrl with a leading #.
     */
    fun redCircleStyle(styleId: String): String {
        return iconStyle(styleId, "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1)
    }

    fun greenCircleStyle(styleId: String): String {
        return iconStyle(styleId, "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1)
    }

    /**
     * The default id "track" is what the exporters reference as "#track".
     */
    fun lineStyle(
        styleId: String = "track",
        color: Int = -0x330055AB, width: Float = 5f, highlighted: Boolean = false
    ): String {
        // Locale.US fixes the decimal separator to a dot whatever the device locale. The pattern
        // drops a zero fraction and keeps one digit, so 5f gives "5" and 4.5f gives "4.5".
        val nf = DecimalFormat("##.#", DecimalFormatSymbols(Locale.US))
        return StringBuilder().apply {
            append(KmlTags.openTagWithAttr("Style", "id", styleId))
            append(KmlTags.openTagInline("LineStyle"))
            // Integer.toHexString writes all 32 bits as unsigned lowercase hex with no leading
            // zeros, so negative ints such as the default give eight digits.
            append(KmlTags.element("color", Integer.toHexString(color)))
            append(KmlTags.element("width", nf.format(width.toDouble())))
            append(KmlTags.closeTag("LineStyle"))
            // When highlighted, the style also carries an IconStyle with a directional track icon,
            // which the tour mode of KmlTrackExporter requests.
            if (highlighted) {
                append(KmlTags.openTagInline("IconStyle"))
                append(KmlTags.floatElement("scale", 1.0f))
                append(KmlTags.openTagInline("Icon"))
                append(KmlTags.element("href", "http://earth.google.com/images/kml-icons/track-directional/track-0.png"))
                append(KmlTags.closeTag("Icon"))
                append(KmlTags.closeTag("IconStyle"))
            }
            append(KmlTags.closeTag("Style"))
        }.toString()
    }

    /**
     * Fills n in place from a separator-split tuple: field 0 is longitude, field 1 is latitude,
     * the optional field 2 is altitude, and later fields are ignored. For "13.4,52.5,34" it sets
     * lon 13.4, lat 52.5 and alt 34. A bad altitude is only logged; the result stays true and
     * altitude is left untouched. A bad longitude or latitude is logged and returns false,
     * possibly after longitude was already written.
     */
    private fun parseCoords(coordString: String, n: LatLonAlt, separator: String = ","): Boolean {
        if (coordString.isBlank()) return false

        try {
            val arr = coordString.split(separator)
            // A single field such as "13.4" is rejected without touching n.
            if (arr.size < 2) return false

            if (arr.size >= 2) {
                n.longitude = arr[0].toDouble()
                n.latitude = arr[1].toDouble()
            }

            if (arr.size >= 3) {
                try {
                    n.altitude = arr[2].toDouble()
                } catch (nfe: NumberFormatException) {
                    LogUtil.logExceptionWithTag(nfe)
                }
            }
            return true
        } catch (e: Exception) {
            LogUtil.logExceptionWithTag(e)
            return false
        }
    }

    /**
     * Same parser with one space as separator, as in gx:coord values "lon lat alt".
     */
    private fun parseSpaceCoords(coordString: String, n: LatLonAlt) = parseCoords(coordString, n, " ")

    /**
     * Returns a fresh LatLonAlt for a "lon,lat[,alt]" string, or null if the string is blank or
     * unparseable, so callers never receive a half-filled object.
     */
    fun parseCommaCoords(coordString: String): LatLonAlt? {
        if (coordString.isBlank()) return null
        val result = LatLonAlt()

        if (!parseCoords(coordString, result)) return null
        return result
    }

    fun parseSpaceCoordsOrNull(coordString: String): LatLonAlt? {
        if (coordString.isBlank()) return null
        val n = LatLonAlt()
        if (!parseSpaceCoords(coordString, n)) return null
        return n
    }

    /**
     * Writes nothing for a null or blank value, so optional fields simply vanish from the output;
     * otherwise the value is trimmed and escaped first.
     */
    fun writeData(bw: Writer, dataName: String, value: String?) {
        if (value == null || value.isBlank()) return
        bw.write(KmlTags.openTagWithAttr("Data", "name", dataName))
        bw.write(KmlTags.element("value", KmlTags.escape(value.trim())))
        bw.write(KmlTags.closeTag("Data"))
    }

    /**
     * A null route writes nothing, not even an empty ExtendedData. Date and time both come from
     * route.startTime through a DateFormatter bound to ctx.
     */
    fun writeActivityExtendedData(ctx: Context, bw: Writer, route: RouteInfo?) {
        if (route == null) return
        val dataFmt = DateFormatter(ctx)
        bw.write(KmlTags.openTagInline("ExtendedData"))
        writeData(bw, "Activity", route.profile)
        writeData(bw, "Date", dataFmt.formatDate(route.startTime))
        writeData(bw, "Time", dataFmt.formatTime(route.startTime))
        bw.write(KmlTags.closeTag("ExtendedData"))
    }

    /**
     * Same pattern for a recorded track: it adds the duration and a distance localized through
     * ctx, and the description goes under the name Activity.
     */
    fun writeRecordExtendedData(ctx: Context, bw: Writer, ti: TrackInfo?) {
        if (ti == null) return

        val dataFmt = DateFormatter(ctx)
        bw.write(KmlTags.openTagInline("ExtendedData"))
        writeData(bw, "Activity", ti.description)
        writeData(bw, "Date", dataFmt.formatDate(ti.time))
        writeData(bw, "Time", dataFmt.formatTime(ti.time))
        writeData(bw, "Duration", UnitFormatter.formatDurationText(ti.duration))
        writeData(
            bw,
            "Distance",
            UnitFormatter.formatDistanceDefault(ti.length, units).localize(ctx)
        )
        bw.write(KmlTags.closeTag("ExtendedData"))
    }

    /**
     * Unlike the two methods above, this one has no null guard and always writes the ExtendedData
     * wrapper. Accuracy and Altitude appear only when the location or waypoint reports having
     * them.
     */
    fun writeWayPointExtendedData(ctx: Context, bw: Writer, wayPoint: Waypoint) {
        val dataFmt = DateFormatter(ctx)
        bw.write(KmlTags.openTagInline("ExtendedData"))
        val loc = wayPoint.location

        val time = loc.time
        writeData(bw, "Date", dataFmt.formatDate(time))
        writeData(bw, "Time", dataFmt.formatTime(time))

        if (loc.hasAccuracy())
            writeData(
                bw, "Accuracy",
                UnitFormatter.formatPlusMinus(loc.accuracy, units).toString()
            )

        if (wayPoint.hasAltitude()) {
            val elevation = UnitFormatter.formatElevation(wayPoint.altitude.toDouble(), units)
            writeData(bw, "Altitude", elevation.localize(ctx))
        }
        bw.write(KmlTags.closeTag("ExtendedData"))
    }
}
