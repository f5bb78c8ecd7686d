/*
 * Registers the BRouter offline provider under its id and display name and creates a new
 * BRouterEngine for each createEngine call.
 */
package app.routing

import android.content.Context

class BRouterOfflineProvider : RouteProvider2("brouter_offline", "BRouter offline") {

    /**
     * This provider is always enabled.
     */
    override fun isEnabled(): Boolean = true

    override fun createEngine(ctx: Context, lang: String?): RouteProvider {
        return BRouterEngine(ctx)
    }

    companion object
}
