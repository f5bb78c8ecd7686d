/*
 * Turns each location fix into a NavigationUpdateInfo while walking a NavRoute point by point. The
 * first updateLocation call picks a starting point. Later calls advance the route's current point
 * once the parting line at that point is crossed or the fix comes close to the point. Between
 * advances, the fix is projected onto the segment ending at the current point, and a moving
 * average decides whether the user is on or off the route; an off-route fix may snap back onto a
 * nearby segment. The remaining distance and the instruction label come from that projected point.
 * State carries over between calls, so fixes must be passed in order.
 */
package app.navigation

import android.content.Context
import android.location.Location
import app.util.DistanceCalculator
import app.util.DistanceCalculator2
import app.util.DistanceFormatter
import app.util.LogUtil
import app.util.MovingAverage
import app.util.PathInterpolator
import app.util.PolygonGeometry
import app.util.InterpolationResult
import app.util.toLatLng
import geo.GeoPoint
import geo.PartingLine
import navigation.NavigationUpdateInfo
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Processes location updates and builds navigation updates
 */
class RouteNavigator(private val navigableRoute: NavRoute) {

    private var started: Boolean = false
    private var finished: Boolean = false
    /**
     * Set from the remaining distance on each update, and to the route's total distance once the
     * end is reached.
     */
    private var distanceTravelled = 0.0
    private var lastLocation: Location? = null
    /**
     * Counts updates whose score fell below 0.3; it resets to 0 when the score rises above 0.7.
     */
    private var offRouteCount = 0
    /**
     * Only CheckForPointOnRoute makes updateLocation try to snap an off-route fix back onto the
     * route. Other values set through setSearchState skip that step.
     */
    private var searchState = SearchState.CheckForPointOnRoute
    private var navigationState = NavigationState.NotStarted
    private val distanceCalculator = DistanceCalculator()
    private val segmentCalculator = PolygonGeometry()
    private val instructionTracker = LabelFormatter(DistanceFormatter())
    private val offRouteSmoother = MovingAverage()
    private val offRouteThresholdMeters = 50.0
    private val searchTimeoutMs = 15000L
    /**
     * Fixed at construction. When false, no instruction is ever searched for or labelled.
     */
    private val hasInstructions = !navigableRoute.instructions.isNullOrEmpty()
    private val pointOnRouteFinder = PointOnRouteFinder()

    /**
     * Returns the tracked instruction point's distanceFromStart minus distanceTravelled, or null
     * if nothing is tracked. Example: 800 minus 650 travelled gives 150. updateLocation calls it
     * after refreshing distanceTravelled.
     */
    private fun getAltitude(): Double? {
        val nextInstruction = instructionTracker.nextInstruction()
        if(nextInstruction == null) {
            return null
        }
        return nextInstruction.getRoutePoint().getDistanceFromStart() - distanceTravelled
    }

    /**
     * Scans from the current point itself (inclusive) to the end of the route and returns the
     * first point carrying an instruction.
     */
    private fun findNextInstructionPoint(): NextInstructionInfo? {
        if(!hasInstructions) {
            return null
        }
        val currentPointIndex = navigableRoute.points.indexOf(navigableRoute.currentPoint)
        if(currentPointIndex == -1) {
            return null
        }
        val pointCount = navigableRoute.points.size
        for(i in currentPointIndex..<pointCount) {
            val point = navigableRoute.points[i]
            val instruction = point.getInstruction()
            if(instruction != null) {
                return NextInstructionInfo(point, instruction)
            }
        }
        return null
    }

    /**
     * Passes when the parting line at the point reports a crossing, or when the fix is within 2.5
     * of the point by computeDistance.
     */
    private fun isOnRoute(lat: Double, lon: Double, side: PartingLine, point: RoutePoint): Boolean {
        if(side.hasCrossed(lat, lon)) {
            return true
        }
        val dist = distanceCalculator.computeDistance(lat, lon, point.latitude, point.longitude)
        return dist <= 2.5
    }

    private val scratchPoint = GeoPoint()
    private val pointDistance =  DistanceCalculator2.LocationDistance()

    private fun findRouteIntersection(lat: Double, lon: Double): GeoPoint? {
        // the user is on the segment that ends at the current point (the point he heads to)
        val nextPoint = navigableRoute.currentPoint ?: return null
        val startPoint = navigableRoute.points.getOrNull(navigableRoute.currentIndex - 1)
        if (startPoint != null) {
            scratchPoint.setLatLon(lat, lon)
            val distanceToPoint = pointDistance.distanceBetween(scratchPoint, startPoint)
            val distanceToSegment = segmentCalculator.distanceToSegment(scratchPoint, startPoint, nextPoint)
            // By Pythagoras, when the perpendicular foot falls inside the segment, this is the
            // distance along the segment from startPoint to that foot. Example: 5 to the start and
            // 3 to the segment give 4. Clamping at 0 keeps rounding from producing the square root
            // of a negative number.
            val d = sqrt((distanceToPoint.pow(2) - distanceToSegment.pow(2)).coerceAtLeast(0.0))
            val interp = PathInterpolator(listOf(startPoint, nextPoint))
            return interp.interpolate(d).point
        }
        // With no previous point (current index 0), a copy of the route start is returned.
        return GeoPoint(navigableRoute.startPoint)
    }

    /**
     * Each call runs three stages. First it starts the route or advances the current point. Then,
     * unless finished, it projects the fix onto the route and updates the on/off-route state.
     * Finally it builds the update with the remaining distance and, when on route, the instruction
     * label.
     */
    fun updateLocation(ctx: Context, loc: Location): NavigationUpdateInfo {
        val lat = loc.latitude
        val lon = loc.longitude
        val accuracy = loc.accuracy
        var rerouted = false

        when {
            !started -> {
                navigationState = NavigationState.SearchingStart
                // The accuracy argument passed here is not used by findStartPoint.
                val startSearch = findStartPoint(lat, lon, accuracy)
                // If no acceptable point is found, navigation begins at the route's first point.
                navigableRoute.setCurrentPoint(startSearch ?: navigableRoute.startPoint)
                navigationState = NavigationState.OnRoute
                rerouted = true
                started = true
                updateNextInstruction()
            }
            !finished -> {
                val currentPoint = navigableRoute.currentPoint
                val state = navigableRoute.currentPartingLine
                    ?: throw IllegalStateException()
                if (isOnRoute(lat, lon, state, currentPoint)) {
                    navigableRoute.setLastPoint(currentPoint)
                    val advanceResult = navigableRoute.advanceFrom(currentPoint)
                    // If advanceFrom reports the route has no further point, the state becomes
                    // RouteEndReached. The block below then returns in this same call.
                    if (!advanceResult.isEnd) {
                        val newCurrentPoint = advanceResult.next
                            ?: throw IllegalStateException()
                        navigableRoute.setCurrentPoint(newCurrentPoint)
                        navigableRoute.setLastPoint(newCurrentPoint)
                        rerouted = true
                    } else {
                        navigationState = NavigationState.RouteEndReached
                        finished = true
                    }
                    updateNextInstruction()
                }
            }
        }
        // Once finished, every call returns only the fix, the RouteEndReached state and a
        // remaining distance of 0, with no label.
        if(finished) {
            val navigationUpdate = NavigationUpdateInfo(loc.toLatLng())
            navigationUpdate.setState(NavigationState.RouteEndReached)
            navigationUpdate.setRemainingDistance(0.0)
            distanceTravelled = navigableRoute.totalDistance
            return navigationUpdate
        }
        var nextIntersection = findRouteIntersection(lat, lon)
        navigableRoute.setNextInstruction(nextIntersection)
        if(started && !finished) {
            if(nextIntersection != null) {
                // A projected point within 50 of the fix scores 1, anything farther scores 0.
                val onRoute = distanceCalculator.computeDistance(lat, lon, nextIntersection.latitude, nextIntersection.longitude).let { dist ->
                    dist <= offRouteThresholdMeters
                }
                val onRouteScore = offRouteSmoother.add(if (onRoute) 1f else 0f)
                // Scores from 0.3 to 0.7 leave the previous state unchanged, so single noisy fixes
                // do not flip it.
                when {
                    onRouteScore > 0.7f -> {
                        navigationState = NavigationState.OnRoute
                        lastLocation = loc
                        offRouteCount = 0
                    }
                    onRouteScore < 0.3f -> {
                        navigationState = NavigationState.OffRoute
                        offRouteCount += 1
                    }
                }
            }
            // Recovery accepts the first segment ahead lying within 2.5 of the fix, moves the
            // current point to that segment's end and re-projects the fix.
            if(navigationState == NavigationState.OffRoute) {
                if(searchState == SearchState.CheckForPointOnRoute) {
                    val onRouteInfo = pointOnRouteFinder.findSegmentNear(navigableRoute, loc)
                    if(onRouteInfo != null) {
                        navigationState = NavigationState.OnRoute
                        navigableRoute.setCurrentPoint(onRouteInfo.endPoint)
                        navigableRoute.setLastPoint(onRouteInfo.endPoint)
                        nextIntersection = findRouteIntersection(lat, lon)
                        navigableRoute.setNextInstruction(nextIntersection)
                        LogUtil.logMessage("ReRoute: Found new point on route")
                    }
                }
            }
        }
        val currentPoint = navigableRoute.currentPoint
        // The raw fix is used only if no projection could be made.
        val travelledPoint = nextIntersection ?: GeoPoint(lat, lon)
        val deltaTravelledDistance = distanceCalculator.distanceBetween(travelledPoint, currentPoint.toGeoPoint())
        // Remaining distance is the route total, minus the current point's distance from start,
        // plus the gap from the projected point to the current point. Example: 1000 - 600 + 40 =
        // 440, so distanceTravelled becomes 560.
        val remainingDistance = if(finished)  0.0 else navigableRoute.totalDistance - currentPoint.getDistanceFromStart() + deltaTravelledDistance
        distanceTravelled = navigableRoute.totalDistance - remainingDistance
        val navigationUpdate = NavigationUpdateInfo(loc.toLatLng())
        navigationUpdate.setState(navigationState)
        navigationUpdate.setRerouted(rerouted)
        navigationUpdate.setNextInstruction(nextIntersection)
        navigationUpdate.setRemainingDistance(remainingDistance)
        // The label and spoken text are attached only while on route and only when an instruction
        // is tracked. Off-route updates carry no text.
        if(navigationState == NavigationState.OnRoute) {
            if (hasInstructions) {
                val altitude = getAltitude()
                LogUtil.logMessage("Navigator: instr dist: $altitude")
                if (altitude != null) {
                    val text = instructionTracker.label(ctx, altitude)
                    val spokenText = instructionTracker.spokenText(ctx, altitude)
                    navigationUpdate.setLabel(text)
                    navigationUpdate.setSpokenText(spokenText)
                    LogUtil.logMessage("Navigator: spoken ${navigationUpdate.getSpokenText()}")
                }
            }
        }
        return navigationUpdate
    }

    /**
     * If no instruction lies ahead, the tracker keeps whatever instruction it already held.
     */
    private fun updateNextInstruction() {
        val info = findNextInstructionPoint()
        if(info != null) {
            instructionTracker.setNextInstruction(info)
        }
    }

    fun getLatitude(): Double {
        return distanceTravelled
    }

    /**
     * Accepts the route's first point when the fix is on the recorded side of that point's parting
     * line. Otherwise it defers to findNearestPoint, which may return null.
     */
    fun findStartPoint(lat: Double, lon: Double, accuracy: Float): RoutePoint? {
        val startPoint = navigableRoute.startPoint
        val partingLine = navigableRoute.partingLineAt(startPoint)
        if(partingLine != null) {
            if(partingLine.side == partingLine.computeSide(lat, lon)) {
                return startPoint
            }
        }
        return pointOnRouteFinder.findNearestPoint(navigableRoute, lat, lon)
    }

    fun getLongitude(): NavRoute {
        return navigableRoute
    }

    fun setSearchState(state: SearchState) {
        searchState = state
    }

    enum class SearchState {
        None,
        CheckForPointOnRoute,
        ReRoute,
        ReRouteToRoute;

        companion object StateParser {
            /**
             * Matches only the exact lowercase keys. Any other string, including differently cased
             * ones, returns null.
             */
            fun parse(s: String): SearchState? {
                return when(s) {
                    "none" -> None
                    "reroute" -> ReRoute
                    "check_for_point_on_route" -> CheckForPointOnRoute
                    "reroute_to_route" -> ReRouteToRoute
                    else -> null
                }
            }
        }
    }
}
