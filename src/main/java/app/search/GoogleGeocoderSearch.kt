/*
 * Forward-geocodes a place name through the platform Geocoder and names each returned address by
 * its first address line. At most five addresses are requested. A null address list gives an empty
 * list, while an IOException is logged and gives null.
 */
package app.search

import android.content.Context
import android.location.Geocoder
import android.location.Location
import app.util.ErrorLog
import geo.BoundingBox
import java.io.IOException

class GoogleGeocoderSearch : SearchProvider {
    private var enabled: Boolean = false

    override fun isAvailable(): Boolean {
        return enabled
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        try {
            val geocoder = Geocoder(ctx)
            val resultList = ArrayList<SearchResult>()

            val addresses = geocoder.getFromLocationName(searchTerm, 5)

            for (address in addresses ?: listOf()) {
                val name = address.getAddressLine(0)
                val sResult = SearchResult("Google Geocoder", name, address.latitude, address.longitude)
                resultList.add(sResult)
            }

            return resultList
        } catch (e: IOException) {
            ErrorLog.logException(e)
            return null
        }
    }
}
