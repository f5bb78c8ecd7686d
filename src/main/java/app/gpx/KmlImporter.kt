/*
 * Parses KML through SAX callbacks, keeping per-Placemark state in fields and handing the results
 * to a TrackRecorder as elements close. A Point's first coordinate tuple becomes a waypoint when
 * its Placemark ends. LineString coordinates go out as track points as soon as they are read, and
 * gx:Track coordinates go out when the Track element ends, each set after a startSegment. Only
 * after all the segments of a Placemark does onContainerStart report the track's name and flags.
 */
package app.gpx

import app.util.IsoDateFormat
import app.util.LogUtil
import geo.Waypoint
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

/**
 * Reads KML documents: a Placemark with a Point gives a waypoint, one with LineStrings
 * (one segment each) or a gx:Track (gx:coord with when) gives a track.
 *
 * @param waypointsOnly If true only the Points are read.
 */
open class KmlImporter(private val waypointsOnly: Boolean = false) : WaypointImporter() {

    override fun createHandler(dCol: TrackRecorder, callback: ImportCallback?): DefaultHandler {
        // The callback is not passed on to the handler.
        return KmlSaxHandler(dCol, waypointsOnly)
    }

    /**
     * KML SAX handler (needs a namespace aware parser).
     */
    class KmlSaxHandler(private val dCol: TrackRecorder, private val waypointsOnly: Boolean) : DefaultHandler() {

        /**
         * Cleared at every start and end tag, so it holds only the text since the last tag; that
         * is the value endElement reads.
         */
        private val text = StringBuilder()
        private var inPlacemark = false
        private var inPoint = false
        private var inLineString = false
        private var inGxTrack = false
        private var name: String? = null
        private var description: String? = null
        /**
         * Set by a Point's coordinates and read when the Placemark ends, where it makes the
         * Placemark a waypoint rather than a track.
         */
        private var pointCoords: LatLonAlt? = null
        private var pointHasAltitude = false
        private var hasTrack = false
        /**
         * Counts track Placemarks across the whole document to number the unnamed ones, e.g. the
         * third track Placemark, if it has no name, is called 3.
         */
        private var trackCount = 0
        /**
         * Both start true at each Placemark and only ever turn false: timeValid when a LineString
         * or a gx:coord without a matching when is read, eleValid when a LineString tuple lacks a
         * third value.
         */
        private var timeValid = true
        private var eleValid = true
        /**
         * gx:Track gives its when and coord values as two separate lists, which are paired by
         * index when the Track ends.
         */
        private val whenTimes = ArrayList<Date?>()
        private val gxCoords = ArrayList<LatLonAlt>()

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun startElement(uri: String, localName: String, qName: String, attrs: Attributes) {
            text.setLength(0)
            // Matching on localName rather than qName is why the parser must be namespace aware,
            // and it lets Track match gx:Track.
            when (localName) {
                "Placemark" -> {
                    inPlacemark = true
                    name = null
                    description = null
                    pointCoords = null
                    hasTrack = false
                    timeValid = true
                    eleValid = true
                }
                "Point" -> inPoint = true
                "LineString" -> {
                    inLineString = true
                    // In waypoints-only mode no segment is opened and hasTrack stays false.
                    if (!waypointsOnly) {
                        dCol.startSegment()
                        hasTrack = true
                    }
                }
                "Track" -> {
                    inGxTrack = true
                    whenTimes.clear()
                    gxCoords.clear()
                }
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val value = text.toString().trim()
            when (localName) {
                "name" -> if (inPlacemark && name == null) name = value
                "description" -> if (inPlacemark) description = value
                "coordinates" -> {
                    if (inPoint) {
                        // A Point uses only its first whitespace-separated tuple; a tuple with
                        // three comma-separated parts counts as having an altitude.
                        val tuple = value.split(Regex("\\s+")).first()
                        pointCoords = KmlBuilder.parseCommaCoords(tuple)
                        pointHasAltitude = tuple.split(",").size >= 3
                    } else if (inLineString && !waypointsOnly) {
                        for (tuple in value.split(Regex("\\s+"))) {
                            // Tuples that parseCommaCoords cannot read are skipped instead of
                            // ending the segment.
                            val p = KmlBuilder.parseCommaCoords(tuple) ?: continue
                            val hasEle = tuple.split(",").size >= 3
                            if (!hasEle) eleValid = false
                            dCol.onTrackPoint(p.latitude, p.longitude, hasEle, p.altitude, null, false, 0.0, false, 0.0)
                        }
                        // LineString points carry no time, so the whole track is marked as lacking
                        // valid times.
                        timeValid = false
                    }
                }
                "when" -> if (inGxTrack) whenTimes.add(parseTime(value))
                "coord" -> if (inGxTrack) KmlBuilder.parseSpaceCoordsOrNull(value)?.let { gxCoords.add(it) }
                "Point" -> inPoint = false
                "LineString" -> inLineString = false
                "Track" -> {
                    inGxTrack = false
                    if (!waypointsOnly && gxCoords.isNotEmpty()) {
                        dCol.startSegment()
                        hasTrack = true
                        // With fewer usable when values than coords, the extra points get a null
                        // time and clear timeValid, e.g. 3 coords with 2 when values leave the
                        // third point without a time.
                        for ((i, p) in gxCoords.withIndex()) {
                            val time = whenTimes.getOrNull(i)
                            if (time == null) timeValid = false
                            dCol.onTrackPoint(p.latitude, p.longitude, true, p.altitude, time, false, 0.0, false, 0.0)
                        }
                    }
                }
                "Placemark" -> {
                    inPlacemark = false
                    val point = pointCoords
                    if (point != null) {
                        val wp = if (pointHasAltitude) {
                            Waypoint(name ?: "", point.latitude, point.longitude, point.altitude, -1L)
                        } else {
                            Waypoint(name ?: "", point.latitude, point.longitude, -1L)
                        }
                        description?.let { wp.description = it }
                        dCol.onWaypoint(wp)
                    } else if (hasTrack) {
                        // Counted only for Placemarks without a Point; a Placemark with a Point
                        // becomes a waypoint even if it also had LineStrings, whose points were
                        // already sent to the recorder.
                        trackCount++
                        val trackName = name ?: trackCount.toString()
                        dCol.onContainerStart(trackName, description, null, timeValid, eleValid, false, false)
                    }
                }
            }
            // Clearing here keeps a parent's closing tag from reading the child's text.
            text.setLength(0)
        }

        private fun parseTime(value: String): Date? {
            return try {
                IsoDateFormat.parseIso8601(value)
            } catch (e: ParseException) {
                LogUtil.logException(e)
                null
            }
        }
    }
}
