/*
 * Answers connectivity questions about the current default network by asking ConnectivityManager
 * again on every call. Nothing is cached, so each result holds only at the moment of the call.
 */
package app.util

import android.app.Application
import android.content.Context
import android.os.Environment
import com.miberen.mapapp.AppUtils
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Collect checks on features here.
 */
object FeatureChecker {

    /**
     * Returns true only when the active network has capabilities and one of the five listed
     * transports. With no active network the capabilities are null and the result is false. Only
     * the transport type is tested, not any network capability.
     */
    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nw = cm.activeNetwork
        val caps = cm.getNetworkCapabilities(nw)
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN))
    }

    /** Online features (search, geocoding, routing) can be used: same as [isOnline]. */
    fun isEnabled(ctx: Context): Boolean = isOnline(ctx)

    fun isAvailable(ctx: Context): Boolean = isOnline(ctx)

    fun hasFeature(ctx: Context): Boolean = isOnline(ctx)

    /** Storage can only be read, not written. */
    fun isRestricted(ctx: Context): Boolean =
        Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED_READ_ONLY

    /** At least [MIN_FREE_BYTES] are free in the app's storage. */
    fun hasSpace(ctx: Context): Boolean {
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return FileUtils.getAvailableSpace(dir) >= MIN_FREE_BYTES
    }

    /** The extra features of the pro version are unlocked (purchase check of [AppUtils.isProVersion]). */
    fun isUnlocked(ctx: Context): Boolean =
        (ctx.applicationContext as? Application)?.let { AppUtils.isProVersion(it) } ?: false

    private const val MIN_FREE_BYTES = 1024L * 1024L

    fun isMetered(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.isActiveNetworkMetered
    }

    /**
     * Reads type and connection state from the active NetworkInfo. A null NetworkInfo gives false.
     */
    fun isOnWifi(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo

        return ni != null && ni.isConnected && ni.type == ConnectivityManager.TYPE_WIFI
    }
}
