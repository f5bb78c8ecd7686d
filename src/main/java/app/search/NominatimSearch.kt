/*
 * Forward-searches Nominatim for a free-text term. Each element of the returned JSON array becomes
 * a result with its display name, coordinates, and a translated class-and-type label.
 */
package app.search

import android.content.Context
import android.location.Location
import app.res.ids.ResourceIdSetH
import app.util.ErrorLog
import app.util.HttpUtils
import com.miberen.mapapp.Messages
import geo.BoundingBox
import java.net.URLEncoder
import org.json.JSONArray

class NominatimSearch : SearchProvider {

    private var enabled: Boolean = false

    private val client = HttpUtils()

    override fun isAvailable(): Boolean {
        return enabled
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        try {
            val urlStr = "https://nominatim.openstreetmap.org/search?q=${URLEncoder.encode(searchTerm, "utf8")}&format=json"
            val sourceName = getSourceName(ctx)

            // When the fetch yields no body, this block is skipped and the method returns null. An
            // empty array gives an empty list.
            client.fetch(urlStr).result?.also {
                val ja = JSONArray(it)

                val list = mutableListOf<SearchResult>()
                for (i in 0 until ja.length()) {
                    val jo = ja.getJSONObject(i)
                    val displayName = jo.getString("display_name")
                    val lat = jo.getDouble("lat")
                    val lon = jo.getDouble("lon")
                    // A missing class, type, lat or lon throws, so one malformed element discards
                    // the whole answer and the method returns null.
                    val loc = joinAddress(jo.getString("class"), jo.getString("type"))
                    list.add(SearchResult(sourceName, displayName, lat, lon, loc))
                }
                return list

            }
        } catch(e: Exception) {
            ErrorLog.logException(e)
        }
        return null
    }

    /**
     * Looks up each value through Messages.getString and joins the translations as "class, type".
     */
    private fun joinAddress(cls: String?, type: String): String {
        val sb = StringBuilder()
        if (cls != null) {
            sb.append(Messages.getString(cls)).append(", ")
        }
        return sb.append(Messages.getString(type)).toString()
    }

    fun getSourceName(ctx: Context): String {
        return ctx.getString(ResourceIdSetH.nominatimSourceName)
    }
}
