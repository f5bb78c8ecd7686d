package com.miberen.mapapp.route

/**
 * The road classes section of the route setup. No route service of this version reports road
 * classes, so RouteSetupFragment keeps the section hidden and there is nothing to load.
 */
class RouteRoadClassesFragment : AbstractRouteDetailsFragment() {

    override fun loadContent() {}
}
