/*
 * Streams a single Placemark into a KML file through a BufferedWriter that use closes, even when
 * writing fails. The overlay's count, compared with the AREA kind's code, decides the geometry: an
 * area is wrapped in Polygon, outerBoundaryIs and LinearRing, and anything else becomes a
 * LineString. The closing tags mirror that choice in reverse order. Points are written as
 * longitude,latitude pairs separated by spaces, with no altitude.
 */
package app.gpx

import android.content.Context
import app.util.GeoUtils
import app.util.KmlTags
import geo.Overlay
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Writes a measurement ([Overlay]) as a KML document: an area as a Polygon, a path as a
 * LineString.
 */
class KmlExporter {

    fun export(ctx: Context, outFile: File, measurement: Overlay): File {
        // Any count other than the AREA code is written as a path.
        val isArea = measurement.count == Overlay.OverlayKind.AREA.code
        BufferedWriter(FileWriter(outFile)).use { bw ->
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            bw.write(KmlTags.openTagWithAttrs("kml", KmlBuilder.namespaceNames, KmlBuilder.namespaceUrls))
            bw.write(KmlTags.openTag("Document"))
            bw.write(KmlBuilder.lineStyle())
            bw.write(KmlTags.openTag("Placemark"))
            bw.write(KmlTags.element("name", KmlTags.escape(measurement.name)))
            measurement.description?.let { bw.write(KmlTags.element("description", KmlTags.escape(it))) }
            bw.write(KmlTags.element("styleUrl", "#track"))
            if (isArea) {
                bw.write(KmlTags.openTag("Polygon"))
                bw.write(KmlTags.openTag("outerBoundaryIs"))
                bw.write(KmlTags.openTag("LinearRing"))
            } else {
                bw.write(KmlTags.openTag("LineString"))
            }
            bw.write(KmlTags.openTagInline("coordinates"))
            val points = measurement.polygon
            for (p in points) {
                bw.write(GeoUtils.formatPrecise(p.longitude) + "," + GeoUtils.formatPrecise(p.latitude) + " ")
            }
            // For example, an area with points A, B, C is written as A B C A, and one whose last
            // point already equals its first is left as it is; an empty area writes no
            // coordinates.
            if (isArea && points.isNotEmpty() && points.first() != points.last()) {
                // a KML ring ends where it starts
                val p = points.first()
                bw.write(GeoUtils.formatPrecise(p.longitude) + "," + GeoUtils.formatPrecise(p.latitude) + " ")
            }
            bw.write(KmlTags.closeTag("coordinates"))
            if (isArea) {
                bw.write(KmlTags.closeTag("LinearRing"))
                bw.write(KmlTags.closeTag("outerBoundaryIs"))
                bw.write(KmlTags.closeTag("Polygon"))
            } else {
                bw.write(KmlTags.closeTag("LineString"))
            }
            bw.write(KmlTags.closeTag("Placemark"))
            bw.write(KmlTags.closeTag("Document"))
            bw.write(KmlTags.closeTag("kml"))
        }
        // Returns the File it was given, after the writer has been closed.
        return outFile
    }
}
