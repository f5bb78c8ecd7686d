/*
 * Builds a share URL for a list of waypoints. ZipWaypointExporter turns the waypoints into a JSON
 * object, whose text is UTF-8 encoded and then Base64-encoded in the web-safe alphabet. The result
 * is appended as the d query parameter after the base address and /share.
 */
package app.util

import app.gpx.ZipWaypointExporter
import com.miberen.mapapp.Base64Encoder
import geo.Waypoint
import org.json.JSONObject

/**
 * Build share links for selected waypoints.
 */
class WaypointShareLink {

    enum class PayloadMode {
        Payload,
        ServerSideData,
        Auto,
    }

    private var mode: PayloadMode = PayloadMode.Payload

    private fun encodePayload(obj: JSONObject): String {
        val raw = obj.toString().toByteArray(Charsets.UTF_8)
        return Base64Encoder.encodeWebSafe(raw, false)
    }

    fun buildShareUrl(wps: List<Waypoint>): String {
        val json = ZipWaypointExporter().waypointsToJson(wps)
        return buildString {
            append(DEFAULT_SHARE_BASE)
            append("/share?d=")
            append(encodePayload(json))
        }
    }

    companion object {
        const val DEFAULT_SHARE_BASE = "https://www.share.example"
    }
}
