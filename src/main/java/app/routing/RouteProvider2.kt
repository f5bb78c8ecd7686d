package app.routing

import android.content.Context

abstract class RouteProvider2(val id: String, val label: String) {

    /**
     * If implementation is enabled or not.
     * Disabled unless a subclass overrides [isEnabled].
     */
    private var enabled: Boolean = false

    /**
     * Get if routing provider is enabled.
     */
    open fun isEnabled() = enabled

    abstract fun getRouteRequester(context: Context, apiKey: String? = null): RouteProvider
}
