/*
 * Builds map overlays for a stretch of route and offers helpers for routing requests. buildRoute
 * turns a point range into a circle or a band-shaped polygon, taking each overlay id from a
 * counter in the companion object that all builders share. The companion also caps how many
 * alternative routes to request, drops excluded routing profiles and reads feature and device
 * flags.
 */
package app.route

import android.app.Application
import android.content.Context
import app.render.CircleObject
import app.render.MapOverlay
import app.render.PolygonObject
import app.routing.RouteProfileEntry
import app.routing.RouteProvider
import app.util.DistanceCalculator2
import app.util.GeoUtils
import app.util.OffsetPointCalculator
import com.miberen.mapapp.ArrayRes
import com.miberen.mapapp.BoolRes
import com.miberen.mapapp.MapSettings
import com.miberen.mapapp.ResourceIdGroup
import geo.GeoPoint
import java.util.Locale
import kotlin.math.min

class RouteBuilder(private val ctx: Context) {

    private val geoCalc = DistanceCalculator2.VincentyDistance()
    private val bearingCalc = OffsetPointCalculator()

    fun buildRoute(routePoints: ArrayList<GeoPoint>, startIdx: Int, endIdx: Int): MapOverlay<*> {
        if (startIdx == endIdx) {
            // A range of one point yields a circle around it, with the same 15.0 value that is
            // used as the polygon offset.
            return CircleObject(ctx, takeNextId(), routePoints[startIdx], 15.0)
        }
        val pa = ArrayList<GeoPoint>()
        val pb = ArrayList<GeoPoint>()
        val pol = PolygonObject(ctx, takeNextId())

        for (i in startIdx..endIdx) {
            val p0 = routePoints[i]
            // At the ends of the range a missing neighbour falls back to p0. prev still reads the
            // point before startIdx when one exists, so the first offset follows the incoming
            // segment.
            val next = if (i < endIdx) routePoints[i + 1] else p0
            val prev = if (i > 0) routePoints[i - 1] else p0
            val a = geoCalc.solveInverseOf(prev, p0)
            val b = geoCalc.solveInverseOf(p0, next)

            // offset perpendicular to the mean of the incoming and outgoing bearing
            val bearing = ((a.finalBearing + b.initialBearing) / 2.0) + 90
            val opp = bearingCalc.offsetPair(p0, 15.0, bearing)
            pa.add(opp.start)
            pb.add(opp.end)
        }
        // With the second side reversed, the outline runs out along one side and back along the
        // other, so indices 2..4 give a six-vertex polygon.
        pb.reverse()
        pa.addAll(pb)

        for (p in pa) pol.addPoint(p)
        return pol
    }

    companion object helper {
        private var nextRouteId = 0L

        /**
         * @param routePoints  list of points that define the complete route
         * @return             How many routes at most can and should be requested by the routing service
         */
        fun calcMaxRoutes(ctx: Context, routeRequester: RouteProvider, routePoints: List<GeoPoint>): Int {
            // A route with more points than the service accepts gets only one route.
            if (routePoints.size > routeRequester.getMaxRoutePoints()) {
                return 1
            }
            val maxConfig = ctx.resources.getInteger(ResourceIdGroup.max_routes)
            val max: Int = min(routeRequester.maxAlternatives, maxConfig)

            // -1 turns the distance limit off. Otherwise max 2, a 50 km limit and a 60000 m route
            // give 1, because the total is compared in metres.
            if (routeRequester.getMaxAlternativesDistanceKm() != -1) {
                if (max != 1 && !(GeoUtils.calcTotalDistance(routePoints) < routeRequester.getMaxAlternativesDistanceKm() * 1000)) {
                    return 1
                }
            }
            return max
        }

        /**
         * The post-increment hands out 0, 1, 2 and so on.
         */
        fun takeNextId(): Long = nextRouteId++

        /**
         * Returns the profiles offered by the routing service without those listed in the excluded profiles resource
         *
         * @param ctx The context
         * @param routeRequester The routing service offering the profiles
         * @return The remaining profiles
         */
        fun filterProfiles(ctx: Context, routeRequester: RouteProvider): List<RouteProfileEntry> {
            val lang = Locale.getDefault().language
            val routeProfileEntries = routeRequester.getProfiles(ctx, lang)

            val defaultProfiles = ctx.resources.getStringArray(ArrayRes.excluded_route_profiles)
            val reducedProfiles: MutableList<RouteProfileEntry> = ArrayList()
            for (p in routeProfileEntries) {
                // Entries whose profile key is listed are dropped, and the rest keep their order.
                if (!defaultProfiles.contains(p.profile.key)) {
                    reducedProfiles.add(p)
                }
            }
            return reducedProfiles
        }

        fun hasRequiredPermission(app: Application): Boolean {
            val appContext = app.applicationContext
            val user = MapSettings.getSpecifics(appContext).createDownloader(app)
            return user.supportsFeature(appContext, 32768)
        }

        fun isTablet(ctx: Context): Boolean {
            return ctx.resources.getBoolean(BoolRes.is_tablet)
        }
    }
}
