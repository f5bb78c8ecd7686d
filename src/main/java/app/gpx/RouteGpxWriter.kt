/*
 * Writes routes as a GPX 1.1 document. It writes the GpxDocument header titled with the file name,
 * one rte per route with a bare rtept per point holding only lat and lon, and the closing gpx tag.
 */
package app.gpx

import android.content.Context
import app.util.GeoUtils
import app.util.KmlTags
import geo.RouteResult
import java.io.File
import java.io.FileWriter

/**
 * A [FileExporter] to export routes in the GPX format.
 *
 * @param creator A textual description of the application.
 */
class RouteGpxWriter(creator: String) : FileExporter<RouteResult>() {

    /**
     * Attribute names, paired by index with the formatted latitude and longitude.
     */
    private val pointAttrs = arrayOf("lat", "lon")

    private val gpxWriter = GpxDocument(creator)

    override fun export(ctx: Context, outFile: File, items: List<RouteResult>, title: String?): File {
        val w = FileWriter(outFile)
        w.use {
            val fName = outFile.name
            it.write(gpxWriter.gpx11(fName))

            items.forEach { route ->
                it.write(KmlTags.openTag("rte"))

                // A route's waypoints are used when present; a null or empty list falls back to
                // routeSettlePoints.
                val points = if (!route.waypoints.isNullOrEmpty()) route.waypoints else route.routeSettlePoints
                points.forEach { rPoint ->
                    val attrValues = arrayOf(GeoUtils.formatPrecise(rPoint.latitude), GeoUtils.formatPrecise(rPoint.longitude))
                    it.write(KmlTags.openTagWithAttributes("rtept", pointAttrs, attrValues))
                    it.write(KmlTags.closeTag("rtept"))
                }

                it.write(KmlTags.closeTag("rte"))
            }

            it.write(KmlTags.closeTag("gpx"))
        }

        return outFile
    }
}
