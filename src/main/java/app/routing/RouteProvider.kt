package app.routing

import android.content.Context
import geo.BoundingBox
import geo.GeoPoint

/**
 * A routing engine (online mediator, offline BRouter ...): calculates routes through given points
 * for a route profile.
 */
interface RouteProvider {

    /** Fewest route points the engine accepts. */
    val minWaypoints: Int

    /** Most route points the engine accepts; -1 for no limit. */
    val maxWaypoints: Int

    /** Most alternative routes the engine can return for one request. */
    val maxAlternatives: Int

    fun calculateRoute(
        ctx: Context, routeType: RouteProfileEntry, points: List<GeoPoint>,
        alternatives: Int, provideSettle: Boolean
    ): RouteResult2

    /** Routes to the surroundings of [settlePoints] within [distance] meters; null if not offered. */
    fun settleRoute(
        ctx: Context, routeType: RouteProfileEntry, settlePoints: List<GeoPoint>,
        distance: Double, findForSettle: Boolean
    ): RouteResult2?

    fun getProfiles(ctx: Context, lang: String): List<RouteProfileEntry>

    /** Prepares the engine (e.g. for the area [bounds]); [cb] gets whether it succeeded. */
    fun initialize(ctx: Context, bounds: BoundingBox?, cb: (suc: Boolean) -> Unit)

    /** Whether the engine can take requests now. */
    fun isReady(): Boolean = true

    /** Route length in km above which only one route is requested; -1 for no limit. */
    fun getMaxAlternativesDistanceKm(): Int = -1

    /** [maxWaypoints] with "no limit" as [Int.MAX_VALUE]. */
    fun getMaxRoutePoints(): Int = if (maxWaypoints < 0) Int.MAX_VALUE else maxWaypoints

    fun calculateRoutes(
        ctx: Context, routeType: RouteProfileEntry, points: List<GeoPoint>,
        alternatives: Int, provideSettle: Boolean
    ): RouteResult2 = calculateRoute(ctx, routeType, points, alternatives, provideSettle)

    fun getRouteOptions(
        ctx: Context, routeType: RouteProfileEntry, points: List<GeoPoint>,
        alternatives: Int, provideSettle: Boolean
    ): RouteResult2 = calculateRoute(ctx, routeType, points, alternatives, provideSettle)

    fun calculateRoutesAround(
        ctx: Context, routeType: RouteProfileEntry, settlePoints: List<GeoPoint>,
        distance: Double, findForSettle: Boolean
    ): RouteResult2? = settleRoute(ctx, routeType, settlePoints, distance, findForSettle)

    fun enableRouting(ctx: Context, cb: (suc: Boolean) -> Unit) = initialize(ctx, null, cb)
}
