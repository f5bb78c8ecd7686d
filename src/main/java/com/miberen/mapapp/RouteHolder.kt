package com.miberen.mapapp

import geo.Route

/**
 * Keeps the route that waits to be stored while the name dialog is shown.
 */
object RouteHolder {

    private var route: Route? = null

    @JvmStatic
    fun setRoute(r: Route?) {
        route = r
    }

    /** The waiting route; it stays held until [setRoute] replaces it. */
    @JvmStatic
    fun getRoute(): Route? = route
}
