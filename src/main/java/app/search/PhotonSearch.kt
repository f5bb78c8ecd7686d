/*
 * Forward-searches the Photon service for up to five matches and turns each GeoJSON feature into a
 * result whose name and locality come from its properties. search never returns null. A missing
 * body gives an empty list, and a parse error keeps whatever results were already collected.
 */
package app.search

import android.content.Context
import android.location.Location
import app.util.ErrorLog
import app.util.HttpUtils
import app.util.TextUtils2
import app.util.optStringOrNull
import geo.BoundingBox
import java.net.URLEncoder
import org.json.JSONObject

class PhotonSearch : SearchProvider {

    private var enabled: Boolean = false

    private val client = HttpUtils()

    override fun isAvailable(): Boolean {
        return enabled
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val resultList = ArrayList<SearchResult>()

        // The term is URL-encoded as UTF-8 so that spaces and symbols survive in the query string.
        val url = "https://photon.komoot.io/api/?q=${URLEncoder.encode(searchTerm, "utf8")}&limit=5"
        client.fetch(url).result?.also { body ->
            try {
                val jo = JSONObject(body)

                jo.getJSONArray("features").apply {
                    for (i in 0 until length()) {
                        val feature = getJSONObject(i)

                        feature.getJSONObject("geometry").getJSONArray("coordinates").let {
                            // GeoJSON stores positions longitude first, so index 0 is lon and
                            // index 1 is lat.
                            val lon = it.getString(0).toDouble()
                            val lat = it.getString(1).toDouble()
                            val properties = feature.getJSONObject("properties")
                            val displayName = getDisplayName(properties)
                            val locality = getLocality(properties)
                            resultList.add(SearchResult("photon.komoot.io", displayName, lat, lon, locality))
                        }
                    }
                }

            } catch (e: Exception) {
                // Results added before the failing feature stay in the returned list.
                ErrorLog.logException(e)
            }
        }
        return resultList
    }

    private fun getLocality(properties: JSONObject): String = joinFields(properties, arrayOf("district", "city", "country"))

    /**
     * Joins name and street, e.g. "Station, Main St". When that is blank, the district alone is
     * used, and that may itself be empty.
     */
    private fun getDisplayName(properties: JSONObject): String {
        val name = joinFields(properties, arrayOf("name", "street"))
        if (name.isBlank()) {
            return joinFields(properties, arrayOf("district"))
        }
        return name
    }

    /**
     * Collect the non-null values for the given keys and join them in the given order to one string,
     * separated by a comma.
     *
     * @return The joined value.
     */
    private fun joinFields(jo: JSONObject, args: Array<String>): String =
        TextUtils2.joinWith(args.mapNotNull { jo.optStringOrNull(it) }.toTypedArray(), ", ")
}
