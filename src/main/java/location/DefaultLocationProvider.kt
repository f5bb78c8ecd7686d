/*
 * Delivers device locations from the Android LocationManager, using whichever of the GPS and
 * network providers are enabled. start registers one listener with each enabled provider and keeps
 * it so stop can remove it; start always calls stop first, so a second start replaces the earlier
 * registration. currentLocation returns the newest last-known fix and needs no start.
 */
package location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import app.util.ErrorLog
import locationprovider.LocationProvider

/**
 * Location provider "ALocationProviderALM": the Android location manager (GPS and network).
 */
open class DefaultLocationProvider(ctx: Context) : LocationProvider("ALocationProviderALM") {

    private val appContext: Context = ctx.applicationContext

    /**
     * The service is looked up on every access and is null when the system offers none.
     */
    private val locationManager: LocationManager?
        get() = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    private var updatesListener: LocationListener? = null

    override fun getName(): String = "Android Location Manager"

    override fun isAvailable(ctx: Context, followMode: FollowMode): Boolean {
        val lm = locationManager ?: return false
        // followMode is ignored; at least one of GPS or network must be enabled.
        return enabledProviders(lm).isNotEmpty()
    }

    override fun start(ctx: Context, listener: Listener, followMode: FollowMode, followOptions: FollowOptions) {
        stop()
        val lm = locationManager ?: return
        val ll = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Each fix is passed both as the last location and as a one-element list.
                listener.onLocationChanged(location, listOf(location))
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            }

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }
        try {
            // The same listener is registered with every enabled provider, and its callbacks run
            // on the main looper.
            for (provider in enabledProviders(lm)) {
                lm.requestLocationUpdates(provider, followOptions.minTimeMs, followOptions.minDistanceM, ll, Looper.getMainLooper())
            }
            updatesListener = ll
        } catch (e: SecurityException) {
            ErrorLog.logException(e)
        }
    }

    override fun stop() {
        val ll = updatesListener ?: return
        // The field is cleared before removing updates, so a second stop returns at once.
        updatesListener = null
        locationManager?.removeUpdates(ll)
    }

    override fun currentLocation(ctx: Context): Location? = Companion.currentLocation(ctx)

    companion object {
        // A provider whose enabled check throws counts as disabled.
        private fun enabledProviders(lm: LocationManager): List<String> =
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter {
                try {
                    lm.isProviderEnabled(it)
                } catch (e: Exception) {
                    false
                }
            }

        /** The newest last-known location of the GPS, network and passive providers, or null. */
        fun currentLocation(ctx: Context): Location? {
            val lm = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            var best: Location? = null
            // The passive provider is also consulted here, unlike in start.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
                try {
                    val loc = lm.getLastKnownLocation(provider) ?: continue
                    // The newest fix by time wins: a GPS fix from 10:00 loses to a network fix
                    // from 10:05.
                    if (best == null || loc.time > best.time) {
                        best = loc
                    }
                } catch (e: SecurityException) {
                    ErrorLog.logException(e)
                    // A missing permission returns null even if an earlier provider already
                    // yielded a fix.
                    return null
                } catch (e: IllegalArgumentException) {
                    // provider not present on this device
                }
            }
            return best
        }
    }
}
