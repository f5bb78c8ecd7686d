package app.routing

import android.content.Context
import java.util.Locale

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

    abstract fun createEngine(ctx: Context, lang: String?): RouteProvider

    /** Creates this provider's engine for the device language. */
    fun createRouteProvider(ctx: Context): RouteProvider = createEngine(ctx, Locale.getDefault().language)
}
