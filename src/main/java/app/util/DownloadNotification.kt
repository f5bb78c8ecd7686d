package app.util

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * Watches the network connection for downloads and shows the "downloading" notification.
 *
 * A [Listener] (a screen) is told when the connection changes ([start]/[stop] the watching); a
 * [Callback] (a running download) is told through [Callback.onStart] when the connection is lost
 * while its notification is shown ([show]/[dismiss]).
 */
class DownloadNotification private constructor(
    context: Context,
    private val listener: Listener?,
    private val callback: Callback?
) {

    /** Receives changes of the network connection. */
    interface Listener {
        fun onNetworkChanged() {}

        /** A connection is there: refresh what is shown about it. */
        fun updateNetworkInfo() {}

        fun showNoNetwork() {}
    }

    /** Receives the state of a running download. */
    interface Callback {
        /** The network connection was lost: the download is interrupted. */
        fun onStart()

        /** The notification was dismissed (the download is over). */
        fun onStop()

        /** The user asked to cancel all downloads. */
        fun cancelAll() {}
    }

    constructor(context: Context, listener: Listener) : this(context, listener, null)

    constructor(context: Context, callback: Callback) : this(context, null, callback)

    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    private val mainHandler = Handler(Looper.getMainLooper())
    private var registered = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = post { changed(true) }
        override fun onLost(network: Network) = post { changed(isConnected()) }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = post { changed(true) }
    }

    private fun post(r: () -> Unit) {
        mainHandler.post(r)
    }

    private fun changed(connected: Boolean) {
        listener?.let {
            it.onNetworkChanged()
            if (connected) it.updateNetworkInfo() else it.showNoNetwork()
        }
        if (!connected) callback?.onStart()
    }

    /** True if there is a connection to the internet. */
    fun isConnected(): Boolean {
        val cm = connectivity ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** "Wi-Fi", "Mobile data", "Connected" or "No network". */
    fun getStatusText(ctx: Context): String {
        val cm = connectivity ?: return ctx.getString(R.string.noNetwork)
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            ?: return ctx.getString(R.string.noNetwork)
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ctx.getString(R.string.network_wifi)
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ctx.getString(R.string.network_mobile)
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> ctx.getString(R.string.network_other)
            else -> ctx.getString(R.string.noNetwork)
        }
    }

    /** Starts watching the connection. */
    fun start() {
        if (registered) return
        try {
            connectivity?.registerDefaultNetworkCallback(networkCallback)
            registered = true
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
    }

    /** Stops watching the connection. */
    fun stop() {
        if (!registered) return
        try {
            connectivity?.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
        registered = false
    }

    /** Shows the ongoing download notification and watches the connection. */
    fun show() {
        createChannel()
        val n = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(appContext.getString(R.string.download_running))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        if (canNotify(appContext)) {
            try {
                NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, n)
            } catch (e: SecurityException) {
                ErrorLog.logException(e)
            }
        }
        start()
    }

    /** Removes the notification and stops watching. */
    fun dismiss() {
        NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID)
        stop()
        callback?.onStop()
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, appContext.getString(R.string.download_running), NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "DownloadNotification"
        private const val NOTIFICATION_ID = 4711

        /** Id of the item whose download waits for the notification permission (-1 for none). */
        @JvmStatic
        var pendingItemId: Long = -1L
            private set

        private fun canNotify(ctx: Context): Boolean =
            Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

        /**
         * True if download notifications may be shown. Otherwise (Android 13+) asks for the
         * permission with [requestCode], remembers [itemId] and answers false: the caller starts
         * the download when the permission result comes back.
         */
        @JvmStatic
        fun checkPermission(activity: Activity, itemId: Long, requestCode: Int): Boolean {
            if (canNotify(activity)) return true
            pendingItemId = itemId
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
            return false
        }
    }
}
