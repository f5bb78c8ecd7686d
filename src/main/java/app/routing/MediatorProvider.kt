package app.routing

import android.content.Context

/**
 * RouteProvider using a server that mediates routing requests to
 * different providers.
 */
class MediatorProvider : RouteProvider2("miberen_route_mediator", "Example Routemediator") {

    override fun createEngine(ctx: Context, lang: String?): RouteProvider {
        return MediatorEngine()
    }
}
