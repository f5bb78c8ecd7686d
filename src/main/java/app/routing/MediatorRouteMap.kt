/*
 * Maps a mediator routing response into the app's route types. toRoute fills a RouteInfo with
 * fixed markers and the response's totals, decodes the encoded path and converts each instruction
 * with toInstruction. It bounds the result by the path or, lacking one, by the defining points.
 */
package app.routing

import app.util.PolylineDecoder
import com.miberen.routing.MediatorRoute
import com.miberen.routing.MediatorRouteInstruction
import geo.BoundingBox
import geo.GeoPoint
import geo.RouteInfo
import geo.RouteInstruction
import geo.RouteResult
import geo.SegmentType

fun MediatorRoute.toRoute(definingPoints: List<GeoPoint>, routeType: RouteProfileEntry): RouteResult {
    val info = RouteInfo().apply {
        isRecalculated = true
        avoidHighways = false
        endName = routeType.profile.key
        version = 2
        status = 7
        startName = "miberen_route_mediator:$provider"
        type = SegmentType.fromValue(instructionsReference)
        distance = this@toRoute.distance
        endTime = this@toRoute.time
    }
    val path = pathEncoded?.let { PolylineDecoder().decode(it, true) }
    val instructions = ArrayList<RouteInstruction>()
    this.instructions?.forEach { miri ->
        instructions.add(miri.toInstruction())
    }
    // A missing encoded path leaves path null, and an empty instruction list is passed on as null
    // rather than as an empty list.
    return RouteResult(info, BoundingBox.fromPointList(path ?: definingPoints), definingPoints, path, instructions.ifEmpty { null }).apply {
        setStart(this@toRoute.ascent, this@toRoute.descent)
    }
}

fun MediatorRouteInstruction.toInstruction(): RouteInstruction {
    val rv = RouteInstruction()
    // first() throws NoSuchElementException on an empty interval.
    rv.startIndex = interval.first()
    rv.endIndex = interval.last()
    rv.sign = RouteInstruction.TurnSign.fromCode(type)
    rv.duration = duration
    rv.text = text
    rv.distance = distance
    // Optional values are set only when present; otherwise rv keeps its defaults.
    exitNumber?.let { rv.exitNumber = it.toInt() }
    turnAngleDegrees?.let { rv.turnAngleDeg = it.toDouble() }
    return rv
}
