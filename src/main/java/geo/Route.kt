package geo

import android.content.Context
import android.graphics.PointF
import com.miberen.mapapp.Messages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.CommonStrings
import kotlinx.coroutines.Dispatchers
import app.util.DistanceCalculator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Points with elevation but no timestamp, with a distance value added to each point
 * (the distance between this point and the first point).
 *
 * Can get computed from a list of GeoPoints as well as from lists of elevations and distances.
 *
 */
class Route {

    private val distanceCalculator = DistanceCalculator()

    /**
     * The segmented part of the route
     */
    var segments: ArrayList<RoutePoint>? = null
        private set

    var distance = 0.0
        private set

    var minElevation = 0.0
        private set

    var maxElevation = 0.0
        private set

    var ascent = 0.0
        private set

    var descent = 0.0
        private set

    val segmentOffsets = ArrayList<Double>()

    var provider: Int = -1

    /** The stored route's info (id -1 and no name for a route not stored yet). */
    var routeInfo: RouteInfo = RouteInfo()

    var isValid = false
        private set

    fun append(toAppend: Route) {
        if (!toAppend.isValid) return

        val fresh = segments.isNullOrEmpty()
        val pts = segments ?: ArrayList<RoutePoint>().also { segments = it }
        segmentOffsets += distance
        for (segment in toAppend.segments.orEmpty()) {
            segment.distance += distance
            pts.add(segment)
        }

        isValid = true
        distance += toAppend.distance
        minElevation = if (fresh) toAppend.minElevation else min(minElevation, toAppend.minElevation)
        maxElevation = if (fresh) toAppend.maxElevation else max(maxElevation, toAppend.maxElevation)
        ascent += toAppend.ascent
        descent += toAppend.descent
    }

    fun getProviderName(ctx: Context): String = when (provider) {
        ROUTE_PROVIDER_SRTM -> "SRTM/Examplemaps"
        ROUTE_PROVIDER_OSM_ROUTING_SERVER -> "OpenRouteService.org"
        ROUTE_PROVIDER_BROUTER -> "BRouter"
        ROUTE_PROVIDER_GRAPHHOPPER -> "Graphhopper"
        ROUTE_PROVIDER_IMPORT -> "Import"
        ROUTE_PROVIDER_INTERNAL -> "Route Provider"
        ROUTE_PROVIDER_GPS -> Messages.getString("gps")
        else -> ctx.getString(CommonStrings.unknown)
    }

    /**
     * Get the elevation for the provided distance. will interpolate if needed.
     *
     * @return the elevation or 0.0 if there are no segments.
     */
    fun getElevationAt(at: Double): Double {
        val pts = segments
        if (pts == null || pts.isEmpty()) {
            return 0.0
        }

        if (at == 0.0 && pts.isNotEmpty()) {
            return pts.first().elevation
        }

        val count = pts.size

        if (at >= distance) {
            return pts.last().elevation
        }

        var y0: Double

        var p1: RoutePoint? = null
        var i = 1
        while (i < count) {
            p1 = pts[i]
            if (p1.distance >= at) {
                break
            }
            i += 1
        }

        val p0 = pts[i - 1]
        y0  = p1!!.distance - p0.distance

        val ad = at - p0.distance
        val prc = ad / y0
        y0 = p0.elevation
        y0 += prc * (p1.elevation - y0)

        return y0
    }

    /**
     * Compute the route in the background.
     *
     * shorthand for `fetchInBackground(...)`
     */
    fun loadAsync(
        gPoints: List<GeoPoint2>,
        cb: RouteListener
    ): Route {
        fetchInBackground(gPoints, cb)

        return this
    }

    /**
     * Shorthand for `computeSegments(...)` that runs on the calling thread.
     *
     * @param gPoints the data to use for the calculation.
     * @return the route including the calculated distances
     */
    fun computeFrom(gPoints: List<GeoPoint2>, oldDist: ArrayList<Double>? = null): Route {
        segments = computeSegments(gPoints, oldDist)
        return this
    }

    /**
     * Sets the profile from [points] (x = distance in m, y = elevation in m); [segmentBreaks] are
     * the distances at which further segments start.
     */
    fun setPoints(points: List<PointF>, segmentBreaks: List<Double>?): Route {
        val pts = ArrayList<RoutePoint>()
        var minE = Double.MAX_VALUE
        var maxE = -Double.MAX_VALUE
        var asc = 0.0
        var desc = 0.0
        var last: Double? = null
        for (p in points) {
            val e = p.y.toDouble()
            pts += RoutePoint(e, p.x.toDouble())
            minE = min(minE, e)
            maxE = max(maxE, e)
            last?.let { l -> if (e > l) asc += e - l else desc += l - e }
            last = e
        }
        segments = pts
        segmentOffsets.clear()
        segmentBreaks?.let { segmentOffsets.addAll(it) }
        distance = points.lastOrNull()?.x?.toDouble() ?: 0.0
        isValid = pts.isNotEmpty() && maxE != minE
        minElevation = if (pts.isEmpty()) 0.0 else minE
        maxElevation = if (pts.isEmpty()) 0.0 else maxE
        ascent = asc
        descent = desc
        return this
    }

    /** The source of the data: a ROUTE_PROVIDER_* code (e.g. 1 = GPS for tracks, 3 = import for routes). */
    fun setType(type: Int) {
        provider = type
    }

    fun setProfile(
        alts: List<Number>,
        distances: List<Number>,
        totDistance: Double,
        minEle: Double,
        maxEle: Double,
        asc: Double,
        desc: Double
    ): Route {
        val pts = ArrayList<RoutePoint>()

        val ptCount = alts.size
        val dcount = distances.size
        assert(ptCount == dcount)

        for (i in 0 until ptCount) {
            pts += RoutePoint(alts[i].toDouble(), distances[i].toDouble())
        }

        isValid = ptCount > 0
        distance = totDistance
        segments = pts
        minElevation = minEle
        maxElevation = maxEle
        ascent = asc
        descent = desc
        return this
    }

    /**
     * Compute the segments from the provided data.
     *
     * @param gPoints the list of points that should go into the calculation.
     * @return a [ArrayList] containing the calculated route information.
     */
    private fun computeSegments(gPoints: List<GeoPoint2>, oldDist: ArrayList<Double>? = null): ArrayList<RoutePoint> {
        val chunks = ArrayList<RoutePoint>()

        var lastGP: GeoPoint2? = null
        var lastEle: Double

        descent = 0.0
        ascent = 0.0
        distance = 0.0
        maxElevation = -Double.MAX_VALUE
        minElevation = Double.MAX_VALUE

        val s = oldDist != null && oldDist.size == gPoints.size

        gPoints.forEachIndexed { idx, gp ->
            lastEle = gp.elevation

            if (lastGP != null) {
                if (s) {
                    distance = oldDist!![idx]
                } else {
                    val g = distanceCalculator.distanceBetween(lastGP!!, gp)
                    distance += g
                }

                val d = gp.elevation - lastGP!!.elevation

                if (d > 0) {
                    ascent += d
                } else if (d < 0) {
                    descent += abs(d)
                }
            }

            maxElevation = max(maxElevation, lastEle)
            minElevation = min(minElevation, lastEle)

            chunks += RoutePoint(gp, distance)
            lastGP = gp
        }

        isValid = chunks.isNotEmpty() && maxElevation != minElevation
                && maxElevation != -Double.MAX_VALUE && minElevation != Double.MAX_VALUE

        return chunks
    }

    /**
     * Compute the route and its calculated information in a background thread.
     *
     * @param gPoints the points to compute the route from.
     * @param c a listener who will receive a call-back when the worker is done.
     */
    private fun fetchInBackground(gPoints: List<GeoPoint2>, c: RouteListener?) {
        CoroutineScope(Dispatchers.Main).launch {
            segments = withContext(Dispatchers.Default) {
                computeSegments(gPoints, null)
            }

            c?.onLoaded(this@Route)
        }
    }

    /**
     * One sample point for the route.
     *
     * @param point the original [GeoPoint2] we build on.
     * @param distance the distance from the first point of the route.
     *
     * @property elevation the elevation from [point]
     */
    class RoutePoint {
        private val point: GeoPoint2?
        val elevation: Double
        var distance: Double

        constructor(elevation: Double, distance: Double) {
            this.point = null
            this.elevation = elevation
            this.distance = distance
        }

        constructor(gp: GeoPoint2, distance: Double) {
            point = gp
            elevation = gp.elevation
            this.distance = distance
        }
    }

    /**
     * Listener to receive notifications from background tasks.
     */
    interface RouteListener {

        /** Called when no usable data could be computed (see [onNoData]). */
        fun onFailed() {
            onNoData()
        }

        /** No elevation data for the route. */
        fun onNoData() {}

        /**
         * Callback when the route is available.
         *
         * @param route the instance of the [Route] object.
         */
        fun onLoaded(route: Route)
    }

    companion object {
        const val ROUTE_PROVIDER_INTERNAL = 7
        const val ROUTE_PROVIDER_IMPORT = 3
        const val ROUTE_PROVIDER_GPS = 1
        const val ROUTE_PROVIDER_SRTM = 2
        const val ROUTE_PROVIDER_OSM_ROUTING_SERVER = 6
        const val ROUTE_PROVIDER_BROUTER = 5
        const val ROUTE_PROVIDER_GRAPHHOPPER = 4

        /** The elevation profile of [points] (of the route [info]), computed on the calling thread. */
        fun create(points: List<GeoPoint2>, info: RouteInfo?): Route =
            Route().computeFrom(points).also { r -> if (info != null) r.routeInfo = info }
    }
}
