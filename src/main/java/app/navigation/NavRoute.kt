package app.navigation

import geo.BoundingBox
import geo.GeoPoint
import geo.PartingLine
import geo.RouteInfo
import geo.RouteInstruction

/**
 * A route prepared for navigation: its points (with distance from start), the instructions along it
 * and the navigation progress (current point, last passed point, next instruction location).
 * At every point a parting line across the route tells on which side of that point the user is.
 */
class NavRoute(
    @get:JvmName("routeInfoValue") @set:JvmName("routeInfoValue")
    var routeInfo: RouteInfo?,
    val points: List<RoutePoint>,
    val totalDistance: Double,
    val instructions: List<RouteInstruction>? = null
) {

    /** Result of [advanceFrom]: the following point or the end of the route. */
    class AdvanceResult(val next: RoutePoint?) {
        val isEnd: Boolean
            get() = next == null
    }

    private val partingLines = HashMap<RoutePoint, PartingLine>()

    init {
        for (i in points.indices) points[i].setIndex(i)
    }

    val boundingBox: BoundingBox by lazy { BoundingBox.fromPointList(points) }

    val startPoint: RoutePoint
        get() = points.first()

    private var current: RoutePoint? = null

    /** The point the user heads to; the start point until navigation set another one. */
    val currentPoint: RoutePoint
        get() = current ?: points.first()

    val currentIndex: Int
        get() = if (points.isEmpty()) -1 else points.indexOf(currentPoint)

    var lastPoint: RoutePoint? = null
        private set

    /** The point on the route the user is heading to, if known. */
    var nextInstructionPoint: GeoPoint? = null
        private set

    val currentPartingLine: PartingLine?
        get() = partingLineAt(currentPoint)

    fun getRouteInfo(): RouteInfo? = routeInfo

    fun getBBox(): BoundingBox = boundingBox

    fun setCurrentPoint(p: RoutePoint) {
        current = p
        partingLineAt(p)
    }

    fun setLastPoint(p: RoutePoint?) {
        lastPoint = p
    }

    fun setNextInstruction(p: GeoPoint?) {
        nextInstructionPoint = p
    }

    fun nextPoint(p: RoutePoint): RoutePoint? {
        val idx = points.indexOf(p)
        return if (idx != -1 && idx < points.size - 1) points[idx + 1] else null
    }

    fun advanceFrom(p: RoutePoint): AdvanceResult = AdvanceResult(nextPoint(p))

    /**
     * The line through [p] perpendicular to the route there; its side is the side of the
     * previous route point (the side the user comes from).
     */
    fun partingLineAt(p: RoutePoint): PartingLine? {
        partingLines[p]?.let { return it }
        val idx = points.indexOf(p)
        if (idx == -1 || points.size < 2) return null
        val prev = if (idx > 0) points[idx - 1] else null
        val next = if (idx < points.size - 1) points[idx + 1] else null
        val from = prev ?: p
        val to = next ?: p
        // direction of the route at p, turned by 90 degrees
        val dLat = to.latitude - from.latitude
        val dLon = to.longitude - from.longitude
        val line = PartingLine(
            GeoPoint(p.latitude - dLon, p.longitude + dLat),
            GeoPoint(p.latitude + dLon, p.longitude - dLat)
        )
        if (prev != null) {
            line.updateSide(prev.latitude, prev.longitude)
        } else {
            line.updateSide(p.latitude - dLat, p.longitude - dLon)
        }
        partingLines[p] = line
        return line
    }
}
