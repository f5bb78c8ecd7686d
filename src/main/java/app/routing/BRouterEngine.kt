/*
 * Computes routes by sending waypoints to a bound BRouter service, making one request per
 * alternative and turning each returned GPX track into a route. Combined results are cached under
 * a URL-style key. Until the base class has a service connection, every request returns an error
 * result instead of waiting. Settling returns null, and initialization reports success at once, so
 * readiness depends only on the binding.
 */
package app.routing

import android.content.Context
import android.os.Bundle
import app.util.ErrorLog
import app.util.ErrorTextResolver
import geo.BoundingBox
import geo.GeoPoint
import geo.RouteResult

class BRouterEngine(ctx: Context) : BRouterServiceClient(ctx), RouteProvider {
    /**
     * Keyed by the built URL plus the alternatives count, so the same points and profile with a
     * different alternatives value are cached separately.
     */
    private val routeCache: RouteCache = RouteCache()

    override val minWaypoints: Int = 2
    override val maxWaypoints: Int = 10
    override val maxAlternatives: Int = 2

    override fun calculateRoute(ctx: Context, routeType: RouteProfileEntry, points: List<GeoPoint>,
                                alternatives: Int, provideSettle: Boolean): RouteResult2 {
        // Binding is asynchronous; if onServiceConnected has not run yet, service is null and an
        // error result is returned.
        val mr = service ?: return RouteResult2("BRouter service not connected")

        // The URL serves only as a cache key; the actual request goes through the service bundle
        // below. For example, alternatives 2 gives a key ending in "#alternatives=2".
        val url = BRouterUrlBuilder.buildUrl(routeType, points) + "#alternatives=$alternatives"
        val cacheHit = routeCache.get(url)
        if (cacheHit != null) {
            return cacheHit
        }

        try {
            val lats = points.map { it.latitude }.toDoubleArray()
            val lons = points.map { it.longitude }.toDoubleArray()

            val params = Bundle().apply {
                putInt("fast", 0)
                putString("trackFormat", "gpx")
                putInt("timode", 3)
                putString("v", routeType.name)
                routeType.routeKey?.let {
                    putString("profile", it)
                }
                putDoubleArray("lats", lats)
                putDoubleArray("lons", lons)
            }

            val routes: MutableList<RouteResult> = ArrayList()
            var errorMessage: String? = null
            // no alternatives requested still means one route
            var altCount = alternatives
            // Zero alternatives becomes one request, and alternatives 2 runs indexes 0 and 1.
            if (altCount == 0) {
                altCount = 1
            }
            var running = altCount > 0
            var altIdx = 0
            // Each pass requests one alternative index. A null GPX is skipped, and a failed parse
            // overwrites errorMessage, so the latest error wins.
            while (running) {
                params.putInt("alternativeidx", altIdx)
                val gpx = mr.requestTrack(params)
                if (gpx != null) {
                    val routeResponse = GpxRouteParser(points).parse(gpx)
                    if (null != routeResponse.route) {
                        routeResponse.route?.run {
                            with(routeInfo) {
                                endName = routeType.profile.key
                                startName = "brouter_offline"
                            }
                        }
                        routes.add(routeResponse.route!!)
                    } else {
                        errorMessage = routeResponse.errorMessage
                    }
                }
                altIdx++
                running = altIdx < altCount
            }
            // Only non-empty results are cached, so a failure is retried on the next call.
            if (routes.isNotEmpty()) {
                val response = RouteResult2()
                response.routes.addAll(routes)
                routeCache.put(url, response)

                return response
            } else {
                return RouteResult2(errorMessage ?: "An error occurred")
            }
        } catch (re: Exception) {
            ErrorLog.logExceptionWithTag(re)
            return RouteResult2(ErrorTextResolver.errorMessage(re))
        }
    }

    override fun settleRoute(
        ctx: Context,
        routeType: RouteProfileEntry,
        settlePoints: List<GeoPoint>,
        distance: Double,
        findForSettle: Boolean
    ): RouteResult2? {
        return null
    }

    override fun getProfiles(ctx: Context, lang: String): List<RouteProfileEntry> {
        return RouteUtils.profiles
    }

    override fun isReady(): Boolean = service != null

    override fun initialize(ctx: Context, bounds: BoundingBox?, cb: (suc: Boolean) -> Unit) {
        cb(true)
    }
}
