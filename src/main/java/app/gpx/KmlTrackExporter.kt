/*
 * Writes one track's points to a KML file in one of two layouts chosen by the constructor mode.
 * export checks that it got exactly one Track with at least one point. It then passes the point
 * list to writeTrackKml for a plain LineString, or to writeTourKml for a time-stamped gx:Track.
 * Both stream directly to the file through a BufferedWriter and take their styles from KmlBuilder.
 * The placemark's styleUrl "#track" resolves because KmlBuilder.lineStyle is written earlier with
 * the id "track".
 */
package app.gpx

import android.content.Context
import app.util.GeoUtils
import app.util.IsoDateFormat
import app.util.KmlTags
import app.util.TrackStats
import geo.Track
import geo.TrackPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Exports a single [Track] into a KML file.
 */
class KmlTrackExporter(private val mode: Int) : FileExporter<Any?>() {

    /**
     * export compares modes by equality, not as bit flags: a combined value such as 6 matches no
     * branch and gets the plain LineString layout.
     */
    companion object {
        const val MODE_TRACK = 1
        const val MODE_GX_TRACK = 2
        const val MODE_GX_TOUR = 4
    }

    /**
     * Simple track with just one placemark, one multigeometry, one linestring containing all trackpoints.
     * Elements per trackpoint: lon, lat, alt.
     */
    private fun writeTrackKml(track: List<TrackPoint>, dstFile: File) {
        // use closes the writer, flushing buffered text, even if a write throws; FileWriter
        // replaces any existing dstFile.
        BufferedWriter(FileWriter(dstFile)).use { bw ->
            bw.write("""<?xml version="1.0" encoding="UTF-8"?>""")
            bw.write("\n")
            bw.write(KmlTags.openTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            bw.write(KmlTags.openTag("Document"))

            // Both the document name and the placemark name come from the output file's name, not
            // from the track name.
            bw.write(KmlTags.element("name", KmlTags.escape(dstFile.name)))

            bw.write(KmlBuilder.lineStyle())
            bw.write(KmlBuilder.greenCircleStyle("sh_grn-circle"))
            bw.write(KmlBuilder.redCircleStyle("sh_red-circle"))

            /* Placemark */
            bw.write(KmlTags.openTag("Placemark"))
            bw.write(KmlTags.element("name", KmlTags.escape(dstFile.name)))
            bw.write(KmlTags.element("styleUrl", "#track"))

            /* MultiGeometry */
            bw.write(KmlTags.openTag("MultiGeometry"))
            /* LineString */
            bw.write(KmlTags.openTag("LineString"))
            bw.write(KmlTags.openTagInline("coordinates"))

            // Each point becomes "lon,lat,alt" followed by a space, the per-tuple form
            // parseCommaCoords reads; the last tuple also ends with a space before the closing
            // tag.
            for (trackPoint in track) {
                bw.write(GeoUtils.geometry.formatPrecise(trackPoint.longitude))
                bw.write(",")
                bw.write(GeoUtils.geometry.formatPrecise(trackPoint.latitude))
                bw.write(",")
                bw.write(GeoUtils.geometry.formatRounded(trackPoint.altitude))
                bw.write(" ")
            }
            bw.write(KmlTags.closeTag("coordinates"))
            bw.write(KmlTags.closeTag("LineString"))
            bw.write(KmlTags.closeTag("MultiGeometry"))
            bw.write(KmlTags.closeTag("Placemark"))

            bw.write(KmlTags.closeTag("Document"))
            bw.write(KmlTags.closeTag("kml"))
        }
    }

    /**
     * Writes the track as a gx:MultiTrack containing one gx:Track with a timestamp and coordinate per trackpoint.
     * In [MODE_GX_TOUR] the placemark gets the id "tour" and the line style a directional icon.
     */
    private fun writeTourKml(trackName: String, track: List<TrackPoint>, outFile: File) {
        // Only MODE_GX_TOUR turns on the tour extras, the placemark id "tour" and the directional
        // icon; MODE_GX_TRACK writes the same track without them.
        val wiggle = mode == MODE_GX_TOUR
        BufferedWriter(FileWriter(outFile)).use { bw ->
            bw.write("""<?xml version="1.0" encoding="UTF-8"?>""")
            bw.write("\n")

            /* KML */
            bw.write(KmlTags.openTagWithAttrs("kml", KmlBuilder.namespaceNames, KmlBuilder.namespaceUrls))
            bw.write(KmlTags.openTag("Document"))

            bw.write(KmlTags.element("open", "1"))
            bw.write(KmlTags.element("visibility", "1"))

            // 0xCC0000FF exceeds the Int range, so the literal is a Long. toInt keeps its low 32
            // bits as a negative Int, which lineStyle prints as eight hex digits.
            bw.write(KmlBuilder.lineStyle("track", 0xCC0000FF.toInt(), 5f, wiggle))

            /* Placemark */
            if (wiggle) bw.write(KmlTags.openTagWithAttr("Placemark", "id", "tour"))
            else bw.write(KmlTags.openTag("Placemark"))
            bw.write(KmlTags.element("name", KmlTags.escape(trackName)))
            bw.write(KmlTags.element("styleUrl", "#track"))

            bw.write(KmlTags.openTagInline("gx:MultiTrack"))
            bw.write(KmlTags.element("altitudeMode", "clampToGround"))
            bw.write(KmlTags.element("gx:interpolate", "1"))

            bw.write(KmlTags.openTagInline("gx:Track"))
            // Each point emits a when element followed by its gx:coord, keeping the two lists in
            // step, since gx:Track pairs them by position. The coordinates here are
            // space-separated, matching parseSpaceCoordsOrNull.
            for (trackPoint in track) {
                bw.write(KmlTags.element("when", IsoDateFormat.formatIso8601(trackPoint.time)))
                bw.write(
                    KmlTags.element(
                        "gx:coord",
                        StringBuilder(GeoUtils.geometry.formatPrecise(trackPoint.longitude)).append(" ")
                            .append(GeoUtils.geometry.formatPrecise(trackPoint.latitude)).append(" ")
                            .append(GeoUtils.geometry.formatRounded(trackPoint.altitude)).toString()
                    )
                )
            }
            bw.write(KmlTags.closeTag("gx:Track"))

            bw.write(KmlTags.closeTag("gx:MultiTrack"))

            bw.write(KmlTags.closeTag("Placemark"))
            bw.write(KmlTags.closeTag("Document"))
            bw.write(KmlTags.closeTag("kml"))
        }
    }

    /**
     * items must hold exactly one element, and it is cast to Track; anything else fails with
     * ClassCastException. A missing trackInfo or name falls back to "Track", which only the gx
     * layouts use.
     */
    override fun export(ctx: Context, outFile: File, items: List<Any?>, outputName: String?): File {
        if (items.isEmpty()) {
            throw IllegalArgumentException("Track must not be null!")
        }
        if (items.size > 1) {
            throw IllegalArgumentException("Only one track is supported!")
        }
        val track = items[0] as Track
        val trackName = track.trackInfo?.name ?: "Track"
        val trackPoints = TrackStats.getTrackPoints(track)
        // Rejects a null point list and an empty one alike, so both writers can assume at least
        // one point.
        if (trackPoints == null || trackPoints.size < 1) {
            throw IllegalArgumentException("Track contains less than 1 trackpoint")
        }

        when (mode) {
            MODE_TRACK -> writeTrackKml(trackPoints, outFile)
            MODE_GX_TRACK, MODE_GX_TOUR -> writeTourKml(trackName, trackPoints, outFile)
            else -> writeTrackKml(trackPoints, outFile)
        }
        return outFile
    }
}
