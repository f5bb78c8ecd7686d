/*
 * Binds the download service as soon as it is constructed and hands the typed binder to an
 * optional listener once the connection is up. The bound flag records whether bindService
 * succeeded and gates unbind, so a second call to unbind does nothing. The binder field is cleared
 * on disconnect, while the binding itself stays until unbind.
 */
package com.miberen.mapapp.download

import app.util.ErrorLog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

/**
 * Binds and wraps the download service and it's binder.
 */
class DownloadServiceConnection(private val context: Context, private val listener: ServiceConnectionListener?) {

    private var serviceBinder: ADownloadService.DownloadBinder? = null

    private var bound = false

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The cast only holds when the service returns a DownloadBinder; any other binder
            // throws ClassCastException here.
            val b = binder as ADownloadService.DownloadBinder
            serviceBinder = b
            bound = true

            listener?.onServiceBound(b)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // The binding stays registered after a disconnect, so bound is left as it is.
            serviceBinder = null
        }
    }

    init {
        Intent(context, ADownloadService::class.java).run {
            // When bindService returns false, bound stays false and unbind skips the unbinding.
            bound = context.bindService(this, connection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Errors from unbindService are logged rather than rethrown, and bound is reset in the finally
     * block, so a failed unbind is not tried again.
     */
    fun unbind() {
        if (bound) {
            try {
                context.unbindService(connection)
            } catch (e: Exception) {
                ErrorLog.logExceptionWithTag(e)
            } finally {
                bound = false
            }
        }
    }

    interface ServiceConnectionListener {
        /**
         * Called with the binder each time the connection is established, including again after a
         * reconnect.
         */
        fun onServiceBound(serviceBinder: ADownloadService.DownloadBinder)
    }
}
