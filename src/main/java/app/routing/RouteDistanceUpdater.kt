package app.routing

import app.util.GeoUtils
import geo.GeoPoint2
import geo.RouteResult
import geo.RouteInstruction

object RouteDistanceUpdater {

    /**
     * Apply the distances to the instructions of the [Route].
     * @param route The [Route] to set the distances for.
     */
    fun applyDistances(route: RouteResult) {
        route.alerts?.apply {
            // Make sure last routing alert (which is the end of the route) has correct sign
            lastOrNull()?.run {
                if (sign == RouteInstruction.TurnSign.Undefined) {
                    sign = RouteInstruction.TurnSign.Finish
                }
            }

            forEach {
                val pts = route.waypoints ?: route.routeSettlePoints
                it.distance = computeDistance(pts, it)
            }
        }
    }

    private fun computeDistance(pts: List<GeoPoint2>, instruction: RouteInstruction): Double {
        val subPts: List<GeoPoint2> = pts.subList(instruction.startIndex, instruction.endIndex + 1)
        return GeoUtils.geometry.pathLength(subPts)
    }
}
