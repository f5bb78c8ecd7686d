/*
 * Turns a TCX document into calls on a TrackRecorder while a SAX parser walks it;
 * WaypointImporter.importInto builds a namespace-aware parser, so the handler can match on
 * localName. The handler collects the text of each element and fills in one Trackpoint's latitude,
 * longitude, altitude and time. It emits the point when the Trackpoint closes. Lap and Track
 * starts open segments, and the close of an Activity or Course reports the finished track. Its
 * state is reset per container and per point, so one handler reads a whole document in order.
 */
package app.gpx

import app.util.IsoDateFormat
import app.util.LogUtil
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

/**
 * Reads Garmin TCX documents: each Activity or Course gives a track of its Trackpoints
 * (Position, AltitudeMeters, Time).
 *
 * @param requireTime If true, tracks with points lacking a time are marked as not having valid times.
 * @param splitLaps If true each Lap of an activity starts a new segment.
 */
class TcxImporter(
    private val requireTime: Boolean = false,
    private val splitLaps: Boolean = false
) : WaypointImporter() {

    /**
     * Each call makes a new handler, so parse state does not carry over between documents.
     */
    override fun createHandler(dCol: TrackRecorder, callback: ImportCallback?): DefaultHandler {
        return TcxSaxHandler(dCol, requireTime, splitLaps)
    }

    private class TcxSaxHandler(
        private val dCol: TrackRecorder,
        private val requireTime: Boolean,
        private val splitLaps: Boolean
    ) : DefaultHandler() {

        /**
         * Characters may arrive in several chunks, so they are appended here and cleared at every
         * start and end tag.
         */
        private val text = StringBuilder()
        private var inTrackpoint = false
        private var inCourse = false
        private var inCoursePoint = false
        private var segmentStarted = false
        private var name: String? = null
        private var activityType: String? = null
        private var lat: Double? = null
        private var lon: Double? = null
        private var ele: Double? = null
        private var time: Date? = null
        private var trackCount = 0
        private var timeValid = true
        private var eleValid = true

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun startElement(uri: String, localName: String, qName: String, attrs: Attributes) {
            text.setLength(0)
            when (localName) {
                "Activity", "Course" -> {
                    inCourse = localName == "Course"
                    name = null
                    activityType = attrs.getValue("Sport")
                    segmentStarted = false
                    timeValid = true
                    eleValid = true
                }
                "Lap" -> if (splitLaps || !segmentStarted) {
                    // A Lap opens a segment only when splitLaps is set or the container has none
                    // yet, so without splitting all laps share one segment.
                    dCol.startSegment()
                    segmentStarted = true
                }
                "Track" -> if (!segmentStarted) {
                    dCol.startSegment()
                    segmentStarted = true
                }
                "Trackpoint" -> {
                    inTrackpoint = true
                    lat = null
                    lon = null
                    ele = null
                    time = null
                }
                "CoursePoint" -> inCoursePoint = true
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val value = text.toString().trim()
            when (localName) {
                "LatitudeDegrees" -> if (inTrackpoint) lat = value.toDoubleOrNull()
                "LongitudeDegrees" -> if (inTrackpoint) lon = value.toDoubleOrNull()
                "AltitudeMeters" -> if (inTrackpoint) ele = value.toDoubleOrNull()
                "Time" -> if (inTrackpoint) time = parseTime(value)
                "Id" -> if (!inCourse && name == null) name = value
                "Name" -> if (inCourse && !inCoursePoint && name == null) name = value
                "CoursePoint" -> inCoursePoint = false
                "Trackpoint" -> {
                    inTrackpoint = false
                    val la = lat
                    val lo = lon
                    // A point without both coordinates, e.g. with an unparsable LatitudeDegrees,
                    // is dropped; a missing altitude or time only clears the container's flags.
                    if (la != null && lo != null) {
                        val alt = ele
                        if (alt == null) eleValid = false
                        if (requireTime && time == null) timeValid = false
                        // The remaining arguments carry no TCX data: their flags are false and
                        // their values zero.
                        dCol.onTrackPoint(la, lo, alt != null, alt ?: 0.0, time, false, 0.0, false, 0.0)
                    }
                }
                "Activity", "Course" -> {
                    if (segmentStarted) {
                        // trackCount counts only containers that had a segment, so the first
                        // unnamed one is called "1". The Sport value goes in as the type, which
                        // TrackRecorder's default passes to endTrack as its comment.
                        trackCount++
                        dCol.onContainerStart(
                            name ?: trackCount.toString(), null, activityType,
                            timeValid, eleValid, false, false
                        )
                    }
                    segmentStarted = false
                }
            }
            text.setLength(0)
        }

        /**
         * An unparsable time is logged and becomes null, so the point has no time; with
         * requireTime set, the container is then marked as not having valid times.
         */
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
