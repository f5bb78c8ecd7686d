/*
 * Binds to TrackingService as soon as an instance is constructed and exposes the binder once the
 * connection arrives. The optional listener is told on each connection. service is null before the
 * first connection and again after a reported disconnect. The owner must call unbindService to
 * release the binding, and it only unbinds while bound.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.util.ErrorLog

/**
 * Use this to bind the [TrackingService].
 *
 * @param ctx the Context.
 * @param listener the optional listener for events.
 */
class LocationTracker(ctx: Context, listener: TrackingServiceListener? = null) {

    private val context: Context
    private val listener: TrackingServiceListener?

    /**
     * Get the [TrackingService].
     */
    var service: TrackingService.TrackingBinder? = null
        private set

    /**
     * Whether the service is currently bound.
     */
    private var bound = false

    interface TrackingServiceListener {

        /**
         * called when the service gets bound.
         *
         * @param s the service.
         */
        fun onServiceBound(s: TrackingService.TrackingBinder)
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, s: IBinder) {
            // The cast expects the service to return a TrackingBinder. The listener is called only
            // after bound has been set.
            service = s as TrackingService.TrackingBinder
            bound = true

            this@LocationTracker.listener?.onServiceBound(service!!)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // The binding stays registered after a disconnect, so bound is left as it is.
            service = null
        }
    }

    init {
        this.context = ctx
        this.listener = listener

        val intent = Intent(ctx, TrackingService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not already running. The binder arrives
        // later through onServiceConnected.
        bound = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbind the service.
     */
    fun unbindService() {
        if (bound) {
            try {
                context.unbindService(connection)
            } catch (e: Exception) {
                ErrorLog.logException(e)
            } finally {
                // bound is cleared even when unbinding throws, so a second call does nothing.
                bound = false
            }
        }
    }

}
