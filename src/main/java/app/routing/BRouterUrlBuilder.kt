package app.routing

import app.util.GeoUtils
import geo.GeoPoint2

/**
 * Builds the URL for a BRouter request.
 */
object BRouterUrlBuilder {

    /**
     * Build the URL.
     * @param routeType The [RouteProfileEntry] to user.
     * @param points The [GeoPoint2]s defining the route.
     * @param format The result format (see BRouter. doc). Default is 'gpx'.
     */
    fun buildUrl(
            routeType: RouteProfileEntry, points: List<GeoPoint2>,
            format: String? = "gpx"
    ): String {
        val urlBuilder = StringBuilder("https://maps12.routing.example/brouter?lonlats=")
        urlBuilder.append(encodeLonLats(points))
        urlBuilder.append("&nogos=&alternativeidx=0&format=$format&timode=3")

        routeType.routeKey?.run {
            urlBuilder.append("&profile=$this")
        }

        return urlBuilder.toString()
    }

    private fun encodeLonLats(points: List<GeoPoint2>): String {
        val ptsBuilder = StringBuilder()
        points.forEachIndexed { index, gp ->
            ptsBuilder.append("${GeoUtils.geometry.formatPrecise(gp.longitude)},${GeoUtils.geometry.formatPrecise(gp.latitude)}")
            if (index < (points.size - 1)) {
                ptsBuilder.append("|")
            }
        }

        return ptsBuilder.toString()
    }
}
