/*
 * Builds plain Location objects from coordinates and fetches the current location through a
 * provider chosen by a shared preference.
 */
package app.util

import android.content.Context
import android.location.Location
import androidx.preference.PreferenceManager
import com.miberen.mapapp.MapSettings
import geo.GeoPoint2
import location.DefaultLocationProvider
import location.FallbackLocationProvider

object LocationProvider2 {
    fun createLocation(lat: Double, lon: Double): Location {
        // Only latitude and longitude are set; time, accuracy and the other fields keep Location's
        // defaults.
        val loc = Location("")
        loc.latitude = lat
        loc.longitude = lon
        return loc
    }

    fun toLocation(gp: GeoPoint2): Location {
        return createLocation(gp.latitude, gp.longitude)
    }

    /**
     * Return the current location by using the configured location provider.
     *
     * See location_provider_typeid preference on how to configure the location provider.
     */
    fun getLastLocation(ctx: Context): Location? = currentLocation(ctx)

    fun getLastKnownLocation(ctx: Context): Location? = currentLocation(ctx)

    fun lastKnownLocation(ctx: Context): Location? = currentLocation(ctx)

    fun getLocation(ctx: Context): Location? = currentLocation(ctx)

    fun currentLocation(ctx: Context): Location? {
        // Returns null before reading preferences when no application context is available.
        val appCtx = ctx.applicationContext ?: return null
        val typeID = PreferenceManager.getDefaultSharedPreferences(ctx)
            .getString("location_provider_typeid", "ALocationProviderALM") ?: "ALocationProviderALM"

        // The default type ID, also used when the preference is absent or null, goes to
        // DefaultLocationProvider; any other ID is instantiated from the map settings, with
        // FallbackLocationProvider when instantiate returns null.
        return if (typeID == "ALocationProviderALM") {
            DefaultLocationProvider.currentLocation(ctx)
        } else {
            val locProviders = MapSettings.getSpecifics(appCtx).getStore()
            val locationProvider = locProviders.instantiate(appCtx, typeID) ?: FallbackLocationProvider(appCtx)
            locationProvider.currentLocation(appCtx)
        }
    }
}
