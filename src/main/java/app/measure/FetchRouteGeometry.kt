/*
 * Sends the edit overlay's points to RouteWebClient.interpolatePath and decodes the polyline in
 * the reply's result.GPoly field into locations. It returns null when there are no points, when
 * the reply is null, or on a logged JSONException; other exceptions propagate.
 */
package app.measure

import app.util.ErrorLog
import app.util.PolylineDecoder
import com.miberen.mapapp.RouteWebClient
import geo.GeoPoint
import org.json.JSONException
import org.json.JSONObject

suspend fun RouteEditActionCallback.fetchRouteGeometry(): List<GeoPoint>? {
    try {
        return if (editRouteOverlay.points.isNotEmpty()) {
            val jsonStr = RouteWebClient.interpolatePath(appContext, editRouteOverlay.points, 10.0)
            if (null != jsonStr) {
                val jObj = JSONObject(jsonStr).getJSONObject("result")
                PolylineDecoder().decode(jObj.getString("GPoly"))
            } else null
        } else null

    } catch (e: JSONException) {
        ErrorLog.logException(e)
        return null
    }
}
