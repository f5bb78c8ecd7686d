/*
 * Answers connectivity questions about the current default network by asking ConnectivityManager
 * again on every call. Nothing is cached, so each result holds only at the moment of the call.
 */
package app.util

import android.content.Context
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
