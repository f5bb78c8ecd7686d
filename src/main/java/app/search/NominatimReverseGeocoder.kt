/*
 * Turns a latitude and longitude into a readable address through the Nominatim reverse endpoint,
 * and offers helpers that split its answers. lookup builds the request URL with address details
 * enabled, fetches it with HttpUtils and returns the display_name field of the JSON body.
 * getDistrictName and getRoadName read the address object of a parsed answer. The companion
 * functions shorten or join the comma-separated strings the service returns.
 */
package app.search

import android.content.Context
import app.res.ids.ResourceIdSetH
import app.util.ErrorLog
import app.util.GeoUtils
import app.util.HttpUtils
import org.json.JSONException
import org.json.JSONObject

class NominatimReverseGeocoder(ctx: Context) : ReverseGeocoder {

    private val client = HttpUtils()

    /**
     * Contact value appended to every URL that buildUrl builds, read from a string resource once
     * when the instance is created.
     */
    private val email = "${ctx.getString(ResourceIdSetH.contactEmailUser)}@contact-mail.example"

    /**
     * Build the URL-string.
     *
     * @param lat The lat value.
     * @param lon The lon value.
     * @param addressOnly Set to TRUE to request the address details at zoom level 18, else no address details.
     * @return The complete request URL.
     */
    private fun buildUrl(lat: Double, lon: Double, addressOnly: Boolean): String {
        val baseUrl = "https://nominatim.openstreetmap.org/reverse"
        return StringBuilder(baseUrl)
            .append("?format=json&lat=")
            .append(GeoUtils.geometry.formatPrecise(lat))
            .append("&lon=")
            .append(GeoUtils.geometry.formatPrecise(lon))
            .append(if (addressOnly) "&zoom=18&addressdetails=1" else "&addressdetails=0")
            .append("&email=").append(email)
            .toString()
    }

    override fun lookup(lat: Double, lon: Double): String? {
        return try {
            // Every lookup requests zoom 18 with address details, through buildDefaultUrl.
            val url = buildDefaultUrl(lat, lon)
            val body = client.fetch(url, 1000, 2500).result
            // A null body gives null. A body that is not valid JSON or has no display_name throws
            // and is caught below, so each failure ends as a logged null.
            if (body != null) JSONObject(body).getString("display_name") else null
        } catch (e: Exception) {
            ErrorLog.logException(e)
            null
        }
    }

    /**
     * Build the string with the default options.
     */
    fun buildDefaultUrl(lat: Double, lon: Double) = buildUrl(lat, lon, true)

    /**
     * Some further parts to split the nominatim-data into some more meaningful data.
     */
    @Throws(JSONException::class)
    fun getDistrictName(json: JSONObject) = NominatimReverseGeocoder.joinDistinct(json.getJSONObject("address"), "suburb", "city_district", "county")

    /**
     * Gives null when the address object has no road entry, but a missing address object itself
     * throws JSONException.
     */
    @Throws(JSONException::class)
    fun getRoadName(json: JSONObject) = json.getJSONObject("address").let { if (it.has("road")) it.getString("road") else null }

    companion object {

        /**
         * Keeps only the parts after the first comma and returns null when the input has no comma.
         * It takes up to four comma-ended parts plus a trailing one, stopping before any part that
         * would push the length past maxLen. For "A, B, C" with maxLen 10, the loop adds "B",
         * finds no further comma and appends "C", giving "B, C".
         */
        fun limitLength(s: String?, maxLen: Int): String? {
            if (s == null) return null

            var prevIdx = s.indexOf(',')
            if (prevIdx == -1) return null

            val sb = StringBuilder()

            var i = 0
            while (i < 4) {
                val commaIdx = s.indexOf(',', prevIdx + 1)
                if (commaIdx == -1) {
                    if (s.length > prevIdx + 1) {
                        val last = s.substring(prevIdx + 1).trim()
                        if (sb.length + last.length <= maxLen) {
                            if (sb.isNotEmpty()) {
                                sb.append(", ")
                            }
                            sb.append(last)
                        }
                    }
                    return sb.toString()
                }

                val part = s.substring(prevIdx + 1, commaIdx).trim()

                val len = sb.length + part.length

                if (len > maxLen) {
                    return sb.toString()
                }

                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(part)

                prevIdx = commaIdx
                i++
            }

            return sb.toString()
        }

        fun takeFirstSegment(street: String?): String? {
            if (street == null) return null

            val commaIdx = street.indexOf(',')
            if (commaIdx != -1) {
                return street.substring(0, commaIdx)
            }
            return street
        }

        /**
         * Joins the values of the listed keys that are present, skipping a value equal to the one
         * added just before it. With suburb "X", city_district "X" and county "Y" the result is
         * "X, Y". With no key present the result is an empty string, not null.
         */
        fun joinDistinct(adr: JSONObject, vararg jsKeys: String): String? {
            val sb = StringBuilder()
            var prev: String? = null
            for (key in jsKeys) {
                try {
                    if (adr.has(key)) {
                        val s = adr.getString(key)
                        if (prev == null || prev != s) {
                            if (sb.isNotEmpty()) {
                                sb.append(", ")
                            }
                            sb.append(s)
                            prev = s
                        }
                    }
                } catch (e: JSONException) {
                    ErrorLog.logException(e)
                }
            }
            return sb.toString()
        }
    }
}
