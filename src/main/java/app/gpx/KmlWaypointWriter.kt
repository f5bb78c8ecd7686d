/*
 * Writes waypoints to a KML file as one Placemark per waypoint inside a single Document, each with
 * a name, description, extended data, timestamp and point coordinates. export writes the head and
 * the closing tags, and writePlacemark fills in each waypoint.
 */
package app.gpx

import android.content.Context
import app.util.GeoUtils
import app.util.IsoDateFormat
import app.util.KmlTags
import geo.Waypoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

class KmlWaypointWriter(private val context: Context) : FileExporter<Any?>() {

    private fun writePlacemark(writer: BufferedWriter, k: Waypoint) {
        val ll = k.location
        writer.write(KmlTags.openTagLine("Placemark"))
        writer.write(KmlTags.element("name", KmlTags.escape(k.title)))

        // With a photo property, the description starts with an img tag in CDATA whose relative
        // path is files/ plus the photo's file name. The image therefore shows only where that
        // file sits in a files folder beside the KML. The property value must be a File or the
        // cast fails.
        if (k.hasProperty("wp_photo_file")) {
            writer.write(KmlTags.openTag("description"))
            val photo = k.getProperty("wp_photo_file") as File
            writer.write("<![CDATA[<img style=\"max-width:500px;\" src=\"files/${photo.name}\">]]>\n")
            writer.write(KmlTags.escape(k.description))
            writer.write(KmlTags.closeTag("description"))
        } else {
            writer.write(KmlTags.element("description", KmlTags.escape(k.description)))
        }

        // Extended data is built with the context given to the constructor, not the ctx passed to
        // export.
        KmlBuilder.writeWayPointExtendedData(context, writer, k)

        writer.write(KmlTags.openTagLine("TimeStamp"))
        writer.write(KmlTags.element("when", KmlTags.escape(IsoDateFormat.formatIso8601(ll.time))))
        writer.write(KmlTags.closeTag("TimeStamp"))
        writer.write(KmlTags.openTagLine("Point"))
        // KML Point coordinates are longitude, latitude and altitude joined by commas.
        writer.write(KmlTags.element("coordinates", GeoUtils.geometry.formatPrecise(ll.longitude)
                + "," + GeoUtils.geometry.formatPrecise(ll.latitude)
                + "," + GeoUtils.geometry.formatRounded(ll.altitude)))
        writer.write(KmlTags.closeTag("Point"))
        writer.write(KmlTags.closeTag("Placemark"))
    }

    override fun export(ctx: Context, outFile: File, items: List<Any?>, s: String?): File {
        BufferedWriter(FileWriter(outFile)).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write(KmlTags.tagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            writer.write(KmlTags.openTagLine("Document"))
            for (item in items) {
                writePlacemark(writer, item as Waypoint)
            }
            writer.append(KmlTags.closeTag("Document"))
            writer.append(KmlTags.closeTag("kml"))
        }

        return outFile
    }
}
