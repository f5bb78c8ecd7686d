/*
 * On the Default dispatcher, works out the maximum route count and the tablet flag for the given
 * points, then passes both with the profile to getRouteOptions and returns its result.
 */
package app.measure

import android.content.Context
import app.route.RouteBuilder
import app.routing.RouteProfileEntry
import app.routing.RouteProvider
import geo.GeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRouteOptions(
    context: Context,
    routeProvider: RouteProvider,
    data: ArrayList<GeoPoint>,
    profile: RouteProfileEntry
) = withContext(Dispatchers.Default) {
    val maxRoutes = RouteBuilder.calcMaxRoutes(context, routeProvider, data)
    val isTablet = RouteBuilder.isTablet(context)
    routeProvider.getRouteOptions(context, profile, data, maxRoutes, isTablet)
}
