/*
 * Names a waypoint by reverse geocoding its location with Nominatim on the IO dispatcher, then
 * saves it through TileMapActivity.saveWaypoint. A found road name becomes the waypoint's name and
 * the district name its description, and a name that is still blank is replaced by the store's
 * next free name.
 */
package com.miberen.mapapp

import geo.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.bulkdownload.WaypointStore
import org.json.JSONException
import org.json.JSONObject
import app.search.NominatimReverseGeocoder
import app.util.ErrorLog
import app.util.HttpUtils

internal class RouteCoroutine(
    private val waypoint: Waypoint,
    private val activity: TileMapActivity,
    private val wpStore: WaypointStore
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // resolve road and district names off the main thread
        withContext(Dispatchers.IO) {
            val rgc = NominatimReverseGeocoder(activity)
            var url = rgc.buildDefaultUrl(waypoint.location.latitude, waypoint.location.longitude)
            try {
                // A null fetch result skips naming, and JSON errors are logged and swallowed. Any
                // other exception escapes, so the waypoint is not saved.
                HttpUtils().fetch(url).result?.let {
                    val json = JSONObject(it)
                    val roadName = rgc.getRoadName(json)
                    val cityName = rgc.getDistrictName(json)

                    roadName?.let {
                        waypoint.setName(it)
                    }

                    waypoint.setDescription(cityName)
                }
            } catch (je: JSONException) {
                ErrorLog.logException(je)
            }

            if (waypoint.name.isBlank()) {
                waypoint.setName(wpStore.nextFreeName(""))
            }
        }

        // Saving runs after withContext returns, back on the caller's dispatcher.
        TileMapActivity.saveWaypoint(wpStore, activity, waypoint)
    }
}
