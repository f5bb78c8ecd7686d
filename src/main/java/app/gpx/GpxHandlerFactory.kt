/*
 * Builds SAX handlers that turn GPX elements into calls on a TrackRecorder: startSegment when a
 * trkseg opens, onTrackPoint for each trkpt or rtept, onContainerStart once a trk or rte closes,
 * onWaypoint for each wpt, and onElementParsed with the name read inside metadata. One set of
 * flags and values is shared by all element kinds. startElement resets the state of the opening
 * element and clears textBuffer for text elements, characters collects text only while such an
 * element is open, and endElement converts and reports it. As a result, a track's points are
 * reported before the call for the track that holds them.
 */
package app.gpx

import app.util.IsoDateFormat
import app.util.LogUtil
import com.miberen.mapapp.WaypointIcons
import geo.Waypoint
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

/**
 * Factory to create handlers to parse GPX files as [Track]s or [Waypoint]s.
 *
 * @param requireTime If TRUE, time values are read and tracks with points lacking them are marked as not having valid times.
 */
class GpxHandlerFactory(private val requireTime: Boolean = false) : WaypointImporter() {

    /**
     * Each call returns a new handler, so per-file counters and flags start fresh.
     */
    override fun createHandler(dCol: TrackRecorder, callback: ImportCallback?): GpxSaxHandler {
        return GpxSaxHandler(dCol, callback, requireTime)
    }

    /**
     * GPX SAX Handler.
     */
    class GpxSaxHandler(
            private val dCol: TrackRecorder,
            private val callback: ImportCallback?,
            private val requireTime: Boolean
    ) : DefaultHandler() {

        private var lat = 0.0
        private var lon = 0.0
        private var time: Date? = null
        private var hasSpeed = false
        private var speed: Float = 0.toFloat()
        private var inName = false
        private var inDesc = false
        private var inSym = false
        private var inType = false
        private var inEle = false
        private var inTime = false
        private var inSpeed = false
        private var inTrk = false
        private var inTrkpt = false
        private var inTrkseg = false
        private var inWpt = false
        /**
         * Counts of opened wpt and trk elements, used as fallback names for unnamed waypoints and
         * tracks.
         */
        private var wptCount = 0
        private var trkCount = 0
        private var inRte = false
        private var inRtept = false
        private val textBuffer = StringBuilder()
        /**
         * Name and description read outside points. They are shared by whichever metadata, trk,
         * rte or wpt is being parsed, and reset when a trk, rte or wpt opens.
         */
        private var trkName: String? = null
        private var trkDesc: String? = null
        private var sym: String? = null
        private var type: String? = null
        private var hasEle = false
        private var ele: Float = 0.toFloat()
        /**
         * Per-track validity flags. They are reset to true at each trk start and set false as soon
         * as one point lacks or fails that value, then passed to onContainerStart.
         */
        private var timeValid = true
        private var eleValid = true
        private var speedValid = true

        private var currentPoint: LatLonAlt? = null

        /**
         * Overwrites lat and lon only when both attributes are present. A value that is not a
         * number throws NumberFormatException out of the handler.
         */
        private fun readLatLon(attrs: Attributes) {
            val latStr = attrs.getValue("lat")
            val lonStr = attrs.getValue("lon")
            if (latStr != null && lonStr != null) {
                lat = latStr.toDouble()
                lon = lonStr.toDouble()
            }
        }

        /**
         * SAX may deliver one element's text in several chunks, so the text is appended here and
         * read only when the element ends.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (inName || inDesc || inSym || inEle || inTime || inSpeed || inType) {
                textBuffer.append(ch, start, length)
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            super.endElement(uri, localName, qName)

            // A name read inside metadata is already in trkName at this point and is reported when
            // metadata closes.
            if (localName.equals("metadata", true)) {
                trkName?.let { dCol.onElementParsed(it) }
            } else if ("name" == localName) {
                // Names inside a trkpt or rtept are dropped so they do not replace the track or
                // route name.
                if (!inTrkpt && !inRtept) trkName = textBuffer.toString().trim()
                inName = false
            } else if ("desc" == localName) {
                if (!inTrkpt && !inRtept) trkDesc = textBuffer.toString().trim()
                inDesc = false
            } else if ("sym" == localName) {
                sym = textBuffer.toString().trim()
                inSym = false
            } else if ("type" == localName) {
                type = textBuffer.toString().trim()
                inType = false
            } else if ("ele" == localName) {
                try {
                    ele = textBuffer.toString().trim().toFloat()
                    hasEle = true
                } catch (nfe: NumberFormatException) {
                    LogUtil.logException(nfe)
                    eleValid = false
                }
                inEle = false
            } else if ("time" == localName && requireTime) {
                try {
                    time = IsoDateFormat.parseIso8601(textBuffer.toString())
                } catch (pfe: ParseException) {
                    LogUtil.logException(pfe)
                    timeValid = false
                }
                inTime = false
            } else if ("speed" == localName) {
                try {
                    speed = textBuffer.toString().trim().toFloat()
                    hasSpeed = true
                } catch (nfe: NumberFormatException) {
                    LogUtil.logException(nfe)
                    speedValid = false
                }
                inSpeed = false
            } else if (localName == "trk") {
                // Unnamed tracks fall back to their count, except the first: the first unnamed trk
                // gets null and the third gets "3".
                val name = trkName ?: if (trkCount != 1) trkCount.toString() else null
                // Called after the track's points have been reported, with the validity flags
                // gathered over all of its points.
                dCol.onContainerStart(name, trkDesc, type, timeValid, eleValid, speedValid, false)
                inTrk = false
            } else if (localName.equals("trkseg", true)) {
                inTrkseg = false
            } else if ("trkpt" == localName) {
                val point = currentPoint
                if (point != null) {
                    dCol.onTrackPoint(point.latitude, point.longitude, hasEle, ele.toDouble(), time, hasSpeed, speed.toDouble(), false, 0.0)
                    // One point missing a value marks the whole track: a single point without ele
                    // makes eleValid false even if every other point has it.
                    if (requireTime && time == null) {
                        timeValid = false
                    }
                    // Reset so the next point does not inherit this point's time, elevation or
                    // speed.
                    time = null
                    if (!hasEle) {
                        eleValid = false
                    }
                    if (!hasSpeed) {
                        speedValid = false
                    }
                    hasEle = false
                    hasSpeed = false
                }
                inTrkpt = false
            } else if ("rte" == localName) {
                // Routes are reported with all validity flags false, since rtept values carry no
                // time or speed here.
                dCol.onContainerStart(trkName, trkDesc, type, false, false, false, false)
                inRte = false
            } else if ("rtept" == localName) {
                val point = currentPoint
                if (point != null) {
                    dCol.onTrackPoint(point.latitude, point.longitude, hasEle, ele.toDouble(), null, false, 0.0, false, 0.0)
                    hasEle = false
                }
                inRtept = false
            } else if ("wpt" == localName) {
                // Unnamed waypoints are named by their count, so the third unnamed wpt becomes
                // "3". Without a parsed time, the timestamp is -1.
                val name = trkName ?: wptCount.toString()
                val wp = Waypoint(name, lat, lon, time?.time ?: -1L)
                trkDesc?.let { wp.description = it }
                if (hasEle) wp.setAltitude(ele)
                sym?.let {
                    // An unknown sym keyword assigns no rank.
                    WaypointIcons.WaypointType.fromKeyword(it)?.let { wpt -> wp.rank = wpt.code }
                }
                dCol.onWaypoint(wp)
                inWpt = false
            }
        }

        override fun startElement(uri: String, localName: String, qName: String, attrs: Attributes) {
            super.startElement(uri, localName, qName, attrs)

            if ("trkseg" == localName) {
                dCol.startSegment()
                inTrkseg = true
            } else if ("trkpt" == localName) {
                readLatLon(attrs)
                currentPoint = LatLonAlt(lat, lon)
                inTrkpt = true
            } else if ("ele" == localName) {
                textBuffer.clear()
                inEle = true
            } else if ("time" == localName) {
                textBuffer.clear()
                inTime = true
            } else if ("speed" == localName) {
                textBuffer.clear()
                inSpeed = true
            } else if ("trk" == localName) {
                // Counted on open, so the first track sees trkCount 1 when it closes.
                trkCount++
                timeValid = true
                eleValid = true
                speedValid = true
                trkName = null
                trkDesc = null
                inTrk = true
            } else if ("rte" == localName) {
                trkName = null
                trkDesc = null
                inRte = true
            } else if ("rtept" == localName) {
                readLatLon(attrs)
                currentPoint = LatLonAlt(lat, lon)
                inRtept = true
            } else if ("wpt" == localName) {
                // Per-waypoint state is cleared here because the wpt's values are read straight
                // from these fields when it ends.
                wptCount++
                time = null
                sym = null
                trkName = null
                trkDesc = null
                readLatLon(attrs)
                inWpt = true
                hasSpeed = false
                hasEle = false
            } else if ("name" == localName) {
                textBuffer.clear()
                inName = true
            } else if ("desc" == localName) {
                textBuffer.clear()
                inDesc = true
            } else if ("sym" == localName) {
                textBuffer.clear()
                inSym = true
            } else if ("type" == localName) {
                textBuffer.clear()
                inType = true
            }
        }
    }
}
