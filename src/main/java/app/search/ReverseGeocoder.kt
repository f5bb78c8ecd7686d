package app.search

import android.content.Context

/**
 * Finds the address of a position (reverse geocoding).
 */
interface ReverseGeocoder {

    /** The address at [lat]/[lon], null if none was found. */
    fun lookup(lat: Double, lon: Double): String?

    companion object {
        /** Same as [GeoLookup.lookupAddress]. */
        fun lookupAddress(ctx: Context, lat: Double, lon: Double, callback: (String?) -> Unit) =
            GeoLookup.lookupAddress(ctx, lat, lon, callback)
    }
}
