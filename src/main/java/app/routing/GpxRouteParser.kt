/*
 * Parses a GPX document into a route. A SAX handler collects rtept waypoints with their desc,
 * time, turn, turn-angle and offset children, and trkpt track points with ele. When the closing
 * gpx tag arrives, it builds a RouteResult with summary info, a bounding box and one instruction
 * per waypoint. parse drives the handler, runs RouteDistanceUpdater on the finished route and
 * wraps it, or wraps an error message instead. The handler keeps flags and a shared text buffer
 * across startElement, characters and endElement, so child text is read only when its element
 * closes.
 */
package app.routing

import app.util.ErrorLog
import app.util.ErrorTextResolver
import app.util.GeoUtils
import geo.BoundingBox
import geo.GeoPoint
import geo.RouteInfo
import geo.RouteInstruction
import geo.RouteResult
import geo.SegmentType
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import java.io.StringReader
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory

class GpxRouteParser(private val points: List<GeoPoint>?) {

    /**
     * A route is returned only if the handler reached the closing gpx tag; otherwise the result
     * carries "No route parsed". Only ParserConfigurationException is caught here, so SAX parse
     * errors and number format errors thrown by the handler reach the caller.
     */
    fun parse(gpx: String): app.routing.RouteResult {
        try {
            val saxParser = SAXParserFactory.newInstance().newSAXParser()
            val handler = GpxHandler(points)
            saxParser.parse(InputSource(gpx.reader()), handler)
            handler.route?.let {
                RouteDistanceUpdater.applyDistances(it)
                return app.routing.RouteResult(it)
            }

        } catch (e: ParserConfigurationException) {
            ErrorLog.logExceptionWithTag(e)
            return app.routing.RouteResult(ErrorTextResolver.resolve(e))
        }
        return app.routing.RouteResult("No route parsed")
    }

    /**
     * Holds one rtept's values until the closing gpx tag turns it into an instruction; time and
     * offset stay 0 when their elements are absent.
     */
    private class Waypoint(
        val lat: Double,
        val lon: Double
    ) {
        var description: String? = null
        var time = 0
        var offset = 0
        var turn: String? = null
        var turnAngle: Int? = null
    }

    private class GpxHandler(
        private val points: List<GeoPoint>?
    ) : DefaultHandler() {

        private var inRoute = false
        private var inRoutePoint = false
        private var inTrackPoint = false
        private var currentRoutePoint: Waypoint? = null
        private var currentTrackPoint: GeoPoint? = null
        /**
         * Shared text buffer: characters appends every text chunk, and startElement clears it for
         * each element whose text is read, so at that element's end tag it holds just its content.
         */
        private val text = StringBuilder()
        private val routePoints = ArrayList<Waypoint>()
        private val trackPoints = ArrayList<GeoPoint>()
        var route: RouteResult? = null
            private set

        /**
         * Every external entity resolves to empty input, so the parser reads no outside resource.
         */
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
            InputSource(StringReader(""))

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length);
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            // Matches on localName, falling back to qName when localName is null.
            when (localName ?: qName) {
                "rte" -> inRoute = false
                "rtept" -> {
                    currentRoutePoint?.also { rp -> routePoints.add(rp) }
                    currentRoutePoint = null
                    inRoutePoint = false
                }

                "desc" -> if (inRoutePoint) currentRoutePoint?.apply {
                    description = text.toString()
                }

                "time" -> if (inRoutePoint) currentRoutePoint?.apply { time = text.toString().toInt() }
                "turn" -> if (inRoutePoint) currentRoutePoint?.apply { turn = text.toString() }
                "turn-angle" -> if (inRoutePoint) currentRoutePoint?.apply { turnAngle = text.toString().toInt() }
                "offset" -> if (inRoutePoint) currentRoutePoint?.apply { offset = text.toString().toInt() }

                "trkpt" -> {
                    currentTrackPoint?.also { rp -> trackPoints.add(rp) }
                }

                "ele" -> if (inTrackPoint) currentTrackPoint?.apply { setAltitude(text.toString().toFloat()) }

                "gpx" -> {
                    // endTime is the sum of all waypoint times multiplied by 1000, e.g. times 30
                    // and 45 give 75000.
                    val ri = RouteInfo().apply {
                        distance = GeoUtils.pathLength(trackPoints)
                        endTime = totalTimeMillis(routePoints)
                        type = SegmentType.EndSegment
                        status = 5
                    }
                    val instructions = ArrayList<RouteInstruction>()
                    var prevOffset = 0
                    // Each waypoint ends an instruction that starts at the previous waypoint's
                    // offset; offsets 0, 12, 30 give index spans 0–0, 0–12 and 12–30.
                    for (rp in routePoints) {
                        RouteInstruction().apply {
                            toInstructionType(rp)?.also { sign = it }
                            // The turn text is applied again only for roundabout signs; a waypoint
                            // without turn text keeps the instruction's default sign.
                            rp.turn?.also { turn ->
                                if (sign == RouteInstruction.TurnSign.UseRoundabout) {
                                    RouteUtils.applyTurn(this, turn)
                                }
                            }
                            duration = rp.time * 1000L
                            startIndex = prevOffset
                            endIndex = rp.offset
                            instructions.add(this)
                            prevOffset = rp.offset
                        }
                    }

                    // Without given points, the first and last track points define the route; with
                    // no trkpt at all, first() throws NoSuchElementException.
                    val definingPoints = points ?: trackPoints.let {
                        listOf(
                            it.first(),
                            it.last()
                        )
                    }

                    this.route = RouteResult(
                        ri,
                        BoundingBox.fromPointList(trackPoints),
                        definingPoints,
                        trackPoints,
                        instructions
                    )
                }
            }
        }

        override fun startElement(
            uri: String?,
            localName: String?,
            qName: String?,
            attributes: Attributes?
        ) {
            when (localName ?: qName) {
                "rte" -> inRoute = true
                "rtept" -> {
                    // With null attributes no waypoint is created, so the matching end tag adds
                    // nothing to routePoints.
                    attributes?.also { a ->
                        currentRoutePoint = Waypoint(
                            a.getValue("lat").toDouble(),
                            a.getValue("lon").toDouble()
                        )
                    }
                    inRoutePoint = true
                }

                "desc",
                "time",
                "turn",
                "turn-angle",
                "offset",
                "ele" -> text.clear()

                "trkpt" -> {
                    attributes?.also { a ->
                        currentTrackPoint = GeoPoint(
                            a.getValue("lat").toDouble(),
                            a.getValue("lon").toDouble()
                        )
                    }
                    text.clear()
                    inTrackPoint = true
                }
            }
        }

        /**
         * Null when the waypoint has no turn text; otherwise whatever RouteUtils.parseTurnType
         * returns for it.
         */
        private fun toInstructionType(waypoint: Waypoint): RouteInstruction.TurnSign? {
            return waypoint.turn?.let { RouteUtils.parseTurnType(it) }
        }

        private fun totalTimeMillis(routePoints: List<Waypoint>) =
            routePoints.sumOf { it.time * 1000L }
    }
}
