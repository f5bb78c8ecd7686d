/*
 * Reverse-geocodes through the Photon service. lookup fetches the URL from buildUrl and hands the
 * parsed body to parseAddress, logging any failure and returning null. Both parse helpers read
 * only the properties of the first feature.
 */
package app.search

import app.util.ErrorLog
import app.util.HttpUtils
import app.util.JsonHelper
import org.json.JSONException
import org.json.JSONObject

class PhotonReverseGeocoder : ReverseGeocoder {

    private val client = HttpUtils()

    override fun lookup(lat: Double, lon: Double): String? {
        try {
            val url = buildUrl(lat, lon)
            client.fetch(url, 1000, 2500).result?.also { body ->
                try {
                    // Parse failures are caught here, so they are logged apart from the URL or
                    // fetch failures caught by the outer block.
                    return parseAddress(JSONObject(body))
                } catch (e: Exception) {
                    ErrorLog.logException(e)
                }
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
        return null
    }

    fun buildUrl(lat: Double, lon: Double): String {
        return "https://photon.komoot.io/reverse?lon=$lon&lat=$lat"
    }

    @Throws(JSONException::class)
    fun parseAddress(json: JSONObject): String? {
        val featureJA = json.getJSONArray("features")
        if (featureJA.length() > 0) {
            val properties = featureJA.getJSONObject(0).getJSONObject("properties")
            val street = JsonHelper.joinDistinctStrings(properties, arrayOf("street", "housenumber"), " ")
            val addrSuffix = JsonHelper.joinDistinctStrings(properties, arrayOf("district", "city", "country"))
            // With street and housenumber present, the answer is "street housenumber", then a
            // comma, then the district, city and country suffix. A blank street part leaves only
            // the suffix.
            return if (!street.isBlank()) {
                StringBuilder(street).append(", ").append(addrSuffix).toString()
            } else {
                addrSuffix
            }
        }
        return null
    }

    @Throws(JSONException::class)
    fun parseName(json: JSONObject): String? {
        val featureJA = json.getJSONArray("features")
        if (featureJA.length() > 0) {
            val properties = featureJA.getJSONObject(0).getJSONObject("properties")
            // Prefers name over street, and returns null when neither is present or there are no
            // features.
            if (properties.has("name")) {
                return properties.getString("name")
            }
            if (properties.has("street")) {
                return properties.getString("street")
            }
        }
        return null
    }


}
