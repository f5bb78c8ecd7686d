/*
 * Writes routes as KML. export opens the file and names the document after the given name or,
 * lacking one, the file name; writeKml then sends the whole document to any Writer, so KmzWriter
 * can reuse it for a zip entry. Each route becomes a tessellated LineString Placemark whose points
 * are written as longitude,latitude pairs without altitude.
 */
package app.gpx

import android.content.Context
import app.util.GeoUtils
import app.util.KmlTags
import geo.RouteResult
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Writes routes as a KML document: one Placemark with a LineString per route.
 */
class KmlWriter : FileExporter<RouteResult>() {

    override fun export(ctx: Context, outFile: File, items: List<RouteResult>, name: String?): File {
        // use closes the writer, which flushes the buffered text; writeKml itself neither flushes
        // nor closes.
        BufferedWriter(FileWriter(outFile)).use { writeKml(it, items, name ?: outFile.name) }
        return outFile
    }

    /** Writes the KML document of [routes] to [bw]. */
    fun writeKml(bw: java.io.Writer, routes: List<RouteResult>, docName: String) {
        bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        bw.write(KmlTags.openTagWithAttrs("kml", KmlBuilder.namespaceNames, KmlBuilder.namespaceUrls))
        bw.write(KmlTags.openTag("Document"))
        bw.write(KmlTags.element("name", KmlTags.escape(docName)))
        bw.write(KmlBuilder.lineStyle())
        for (route in routes) {
            bw.write(KmlTags.openTag("Placemark"))
            // The route's own title takes precedence over the name in its route info.
            val routeName = route.title ?: route.routeInfo.name
            bw.write(KmlTags.element("name", KmlTags.escape(routeName)))
            route.routeInfo.description?.let { bw.write(KmlTags.element("description", KmlTags.escape(it))) }
            bw.write(KmlTags.element("styleUrl", "#track"))
            bw.write(KmlTags.openTag("LineString"))
            // A tessellate value of 1 asks KML viewers to draw the line following the ground.
            bw.write(KmlTags.element("tessellate", "1"))
            bw.write(KmlTags.openTagInline("coordinates"))
            // Waypoints are used when there are any; only a null or empty list falls back to
            // routeSettlePoints.
            val points = if (!route.waypoints.isNullOrEmpty()) route.waypoints else route.routeSettlePoints
            for (p in points) {
                bw.write(GeoUtils.formatPrecise(p.longitude))
                bw.write(",")
                bw.write(GeoUtils.formatPrecise(p.latitude))
                bw.write(" ")
            }
            bw.write(KmlTags.closeTag("coordinates"))
            bw.write(KmlTags.closeTag("LineString"))
            bw.write(KmlTags.closeTag("Placemark"))
        }
        bw.write(KmlTags.closeTag("Document"))
        bw.write(KmlTags.closeTag("kml"))
    }
}
