/*
 * Binds to an external BRouter service by explicit component name as soon as a subclass is
 * constructed. It exposes the received binder interface to subclasses through service. The
 * connection callbacks set and clear service, so it stays null until binding completes and becomes
 * null again after a disconnect.
 */
package app.routing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.util.ErrorLog
import brouter.BRouterServiceApi

/**
 * Client implementation for the BRouter service.
 */
abstract class BRouterServiceClient(private val ctx: Context) {

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            service = BRouterServiceApi.Stub.asInterface(binder)
            isConnected = true
            isBound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            service = null
            isConnected = false
        }
    }

    private var isBound = false
    private var isConnected = false
    protected var service: BRouterServiceApi? = null
        private set


    init {
        try {
            val intent = Intent().apply {
                setClassName("btools.routingapp", "btools.routingapp.BRouterService")
            }

            // BIND_AUTO_CREATE starts the service if needed; if bindService returns false or
            // throws, service stays null.
            isBound = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }
    }
}
