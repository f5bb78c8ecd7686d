/*
 * Computes routes over HTTP through a mediating server. calculateRoute builds a request URL from
 * the waypoints, profile, device language and alternatives count, checks a per-instance cache,
 * fetches the response and parses its JSON into routes. initialize probes the server with a short
 * fixed route on an IO coroutine and reports the outcome on the main thread. Profiles come from a
 * fixed list of five entries, and settling returns null.
 */
package app.routing

import android.content.Context
import app.util.ErrorLog
import app.util.ErrorTextResolver
import app.util.FeatureChecker
import app.util.GeoUtils
import app.util.HttpUtils
import com.miberen.mapapp.AngleMath
import com.miberen.routing.MediatorRouteResult
import com.google.gson.Gson
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint2
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediatorEngine : RouteProvider {

    override val minWaypoints: Int = 3
    override val maxWaypoints: Int = -1
    override val maxAlternatives: Int = 2
    /**
     * Keyed by the full request URL, which includes the device language; only successful results
     * are stored.
     */
    private val routeCache: RouteCache = RouteCache()

    override fun calculateRoute(ctx: Context, routeType: RouteProfileEntry, points: List<GeoPoint>,
                                alternatives: Int, provideSettle: Boolean): RouteResult2 {
        // Returns before any URL is built or logged when fewer than two points are given.
        if (points.size < 2) {
            return RouteResult2("At least 2 points must be given!")
        }

        val requestUrl = buildRequestUrl(points, routeType, alternatives)
        ErrorLog.logWithTag("mediator request: $requestUrl")
        val cacheHit = routeCache.get(requestUrl)

        cacheHit?.run {
            return this
        }

        try {
            // fetch yields either a result body or an exception. A null body returns the exception
            // message or, if there is none, the localized request-failed text.
            HttpUtils().fetch(requestUrl).run {
                return result?.let {
                    val res = parseResponse(it, points, routeType)
                    // Failed parses are not cached, so a later call asks the server again.
                    if (res.success) {
                        routeCache.put(requestUrl, res)
                    }

                    res
                } ?: RouteResult2(exception?.message ?: ctx.getString(AppRes.CommonStrings.requestFailed))
            }
        } catch (e: Exception) {
            // Exceptions thrown during the fetch become a localized error message instead of
            // propagating.
            return RouteResult2(ErrorTextResolver.localizedErrorMessage(e, ctx))
        }
    }

    override fun getProfiles(ctx: Context, lang: String): List<RouteProfileEntry> {
        return profiles
    }

    override fun initialize(ctx: Context, bounds: BoundingBox?, cb: (suc: Boolean) -> Unit) {
        // Runs on the IO dispatcher because calculateRoute performs blocking network work.
        CoroutineScope(Dispatchers.IO).launch {
            var alive = false

            // When the device is offline the probe is skipped and the callback receives false.
            if (FeatureChecker.isOnline(ctx)) {
                try {
                    // Probes with the first profile and two points about 0.01 degrees apart in
                    // each axis; any successful result counts as alive.
                    alive = calculateRoute(ctx, profiles.first(),
                            listOf(GeoPoint(51.0, 7.0), GeoPoint(51.01, 7.01)), alternatives = 0, provideSettle = false).success
                } catch (ex: IOException) {
                    ErrorLog.logExceptionWithTag(ex)
                }
            }
            // The callback is always delivered on the main dispatcher.
            withContext(Dispatchers.Main) {
                cb(alive)
            }
        }
    }

    private fun buildRequestUrl(points: List<GeoPoint2>, routeType: RouteProfileEntry, alternatives: Int): String {
        val encodedPrefix = "GhsbAhxVXUAdHRobFxxBExsDHQgGAUEMHQJAEx0CXQkKBgwHIAAaBgpQHgABPg4bAVI="
        val decodeKey = "root"
        // The URL prefix is stored encoded and decoded at runtime with AngleMath; the query
        // parameters are appended directly after it.
        var mediatorURL = AngleMath.decode(encodedPrefix, decodeKey)
        mediatorURL +=
                encodeWaypoints(points) +
                        "&profile=${profileName(routeType.profile)}" +
                        "&instructions=true" + // request turn instructions
                        "&lang=${Locale.getDefault().language}" +
                        "&alternatives=$alternatives" +
                        "&provider=all"
        return mediatorURL
    }

    /**
     * Writes lon,lat pairs joined by semicolons, so two points give "lon1,lat1;lon2,lat2" with no
     * trailing separator.
     */
    private fun encodeWaypoints(points: List<GeoPoint2>): String {
        val ptsStr = StringBuilder()
        points.forEachIndexed { index, gp ->
            ptsStr.append("${GeoUtils.geometry.formatPrecise(gp.longitude)},${GeoUtils.geometry.formatPrecise(gp.latitude)}")
            if (index < (points.size - 1)) {
                ptsStr.append(";")
            }
        }
        return ptsStr.toString()
    }

    /**
     * Maps each of the five profile values to the name sent in the profile query parameter; the
     * when covers every case.
     */
    private fun profileName(profile: RouteProfileEntry.RouteProfile): String =
            when (profile) {
                RouteProfileEntry.RouteProfile.FootWalking -> "FootWalking"
                RouteProfileEntry.RouteProfile.FootHiking -> "FootHiking"
                RouteProfileEntry.RouteProfile.CyclingRegular -> "CyclingRegular"
                RouteProfileEntry.RouteProfile.CyclingMountain -> "CyclingMountain"
                RouteProfileEntry.RouteProfile.DrivingCar -> "DrivingCar"
            }

    /**
     * Returns an error result when the server reports success false and when JSON parsing or route
     * conversion throws. Otherwise each returned route is converted using the original points and
     * profile.
     */
    private fun parseResponse(getResponse: String, points: List<GeoPoint>, routeType: RouteProfileEntry): RouteResult2 {
        try {
            val response: MediatorRouteResult = Gson().fromJson(getResponse, MediatorRouteResult::class.java)

            if (!response.success) {
                return RouteResult2("Route request was not successful")
            }
            val res = RouteResult2()
            response.routes.forEach { res.routes.add(it.toRoute(points, routeType)) }
            return res
        } catch (e: Exception) {
            return RouteResult2(ErrorTextResolver.errorMessage(e))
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

    /**
     * Each entry's sortOrder is set to a drawable resource value.
     */
    private val profiles: List<RouteProfileEntry> = listOf(
            RouteProfileEntry(RouteProfileEntry.RouteProfile.FootWalking, "foot").apply {
                sortOrder = AppRes.DrawableRes.footMediator
            },
            RouteProfileEntry(RouteProfileEntry.RouteProfile.FootHiking, "hike").apply {
                sortOrder = AppRes.DrawableRes.hiking
            },
            RouteProfileEntry(RouteProfileEntry.RouteProfile.CyclingRegular, "bike").apply {
                sortOrder = AppRes.DrawableRes.bicycle
            },
            RouteProfileEntry(RouteProfileEntry.RouteProfile.CyclingMountain, "mtb").apply {
                sortOrder = AppRes.DrawableRes.mtbMediator
            },
            RouteProfileEntry(RouteProfileEntry.RouteProfile.DrivingCar, "car").apply {
                sortOrder = AppRes.DrawableRes.carMediator
            }
    )
}
