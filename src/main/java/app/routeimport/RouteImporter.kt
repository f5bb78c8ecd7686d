package app.routeimport

import android.content.Context
import android.location.Location
import app.bulkdownload.RouteDatabase
import app.navigation.NavRoute
import app.navigation.RoutePoint
import geo.GeoPoint
import geo.RouteInfo
import geo.RouteInstruction
import geo.RouteResult

/**
 * Turns routes (a calculated [RouteResult] or a stored route) into a [NavRoute] for navigation: the
 * route line becomes route points with their distance from the start, and each instruction is put
 * on the point where it starts.
 */
object RouteImporter {

    /**
     * Creates the navigation route of a calculated route.
     *
     * @param reverse true to navigate the route from its end to its start (then without instructions).
     */
    @JvmStatic
    fun createNavigationRoute(route: RouteResult, reverse: Boolean): NavRoute {
        val instructions = if (reverse) null else route.alerts
        return build(route.routeInfo, route.routeSettlePoints, instructions, reverse)
    }

    /**
     * Loads the stored route's line (its contour, else its points) and instructions.
     */
    @JvmStatic
    fun loadNavigationRoute(ctx: Context, info: RouteInfo, reverse: Boolean): NavRoute {
        val db = RouteDatabase.getInstance(ctx)
        val points = db.getContourPoints(info.id) ?: db.getRoutePoints(info.id) ?: emptyList<GeoPoint>()
        val instructions = if (reverse) null else db.getInstructions(info.id)
        return build(info, points, instructions, reverse)
    }

    private fun build(
        info: RouteInfo?,
        line: List<GeoPoint>,
        instructions: List<RouteInstruction>?,
        reverse: Boolean
    ): NavRoute {
        val ordered = if (reverse) line.reversed() else line
        val points = ArrayList<RoutePoint>(ordered.size)
        val dist = FloatArray(1)
        var total = 0.0
        var prev: GeoPoint? = null
        for (gp in ordered) {
            prev?.let {
                Location.distanceBetween(it.latitude, it.longitude, gp.latitude, gp.longitude, dist)
                total += dist[0]
            }
            points.add(RoutePoint(gp.latitude, gp.longitude, gp.altitude).also { it.setDistanceFromStart(total) })
            prev = gp
        }
        instructions?.forEach { instr ->
            if (instr.startIndex in points.indices) {
                points[instr.startIndex].setInstruction(instr)
            }
        }
        return NavRoute(info, points, total, instructions)
    }
}
