/*
 * Writes tracks as a GPX 1.0 document, with a header titled from the track count and one trk per
 * track holding its name, comment and description. Each non-empty segment becomes a trkseg whose
 * trkpt elements carry elevation, speed and, when set, time. Text values are trimmed and escaped
 * before writing.
 */
package app.gpx

import android.content.Context
import app.util.GeoUtils
import app.util.IsoDateFormat
import app.util.KmlTags
import geo.Track
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * A [FileExporter] to export tracks in the GPX format.
 *
 * @param creator A textual description of the application.
 */
class TrackGpxWriter(creator: String?) : FileExporter<Track>() {

    private val gpxWriter = GpxDocument(creator)

    override fun export(ctx: Context, outFile: File, items: List<Track>, title: String?): File {
        // An empty list is rejected before the file is opened, so no empty document is created.
        if (items.isEmpty()) {
            throw IllegalArgumentException("Track must not be null!")
        }

        // A single track uses its name or "Track"; three tracks give "3 Tracks".
        val fName = if (items.size == 1) items.first().trackInfo?.name ?: "Track" else "${items.size} Tracks"

        val bw = BufferedWriter(FileWriter(outFile))
        bw.use {
            it.write(gpxWriter.gpx10(fName))

            items.forEach { track ->
                it.write(KmlTags.openTag("trk"))

                track.trackInfo?.let { ti ->
                    ti.name?.let { n ->
                        if (n.isNotBlank()) {
                            it.write(KmlTags.element("name", KmlTags.escape(n.trim())))
                        }
                    }

                    ti.comment?.let { c ->
                        if (c.isNotBlank()) {
                            it.write(KmlTags.element("desc", KmlTags.escape(c.trim())))
                        }
                    }

                    // The description is written as type, which GpxSaxHandler reads back as the
                    // track's type, while the comment is written as desc.
                    ti.description?.let { d ->
                        if (d.isNotBlank()) {
                            it.write(KmlTags.element("type", KmlTags.escape(d.trim())))
                        }
                    }
                }

                track.segments.forEach { seg ->
                    val segPoints = seg.points
                    // Segments without points produce no trkseg at all, so GpxSaxHandler gets no
                    // startSegment for them.
                    if (!segPoints.isNullOrEmpty()) {
                        it.write(KmlTags.openTag("trkseg"))

                        val attrs = arrayOf("lat", "lon")
                        segPoints.forEach { p ->
                            val attrValues = arrayOf(GeoUtils.formatPrecise(p.latitude), GeoUtils.formatPrecise(p.longitude))
                            it.write(KmlTags.openTagWithAttributes("trkpt", attrs, attrValues))
                            it.write(KmlTags.element("ele", GeoUtils.formatRounded(p.altitude)))

                            val t = p.time
                            // Zero or negative times are omitted. Such points read back with a
                            // null time and, under requireTime, mark the track's times invalid.
                            if (t > 0) {
                                it.write(KmlTags.element("time", IsoDateFormat.formatIso8601(t)))
                            }
                            it.write(KmlTags.element("speed", GeoUtils.formatRoundedDistance(p.speed.toDouble())))
                            it.write(KmlTags.closeTag("trkpt"))
                        }

                        it.write(KmlTags.closeTag("trkseg"))
                    }
                }

                it.write(KmlTags.closeTag("trk"))
            }

            it.write(KmlTags.closeTag("gpx"))
        }

        return outFile
    }
}
