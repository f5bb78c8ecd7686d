package app.search

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Looks up the address of a position in the background (reverse geocoding).
 */
object GeoLookup {

    /**
     * Looks up the address at [lat]/[lon] and hands it (null if none was found) to [callback]
     * on the main thread.
     */
    fun lookupAddress(ctx: Context, lat: Double, lon: Double, callback: (String?) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val address = withContext(Dispatchers.IO) {
                PhotonReverseGeocoder().lookup(lat, lon)
            }
            callback(address)
        }
    }
}
