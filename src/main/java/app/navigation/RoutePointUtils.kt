/*
 * Converts a route point to a GeoPoint, keeping only latitude and longitude.
 */
package app.navigation

import geo.GeoPoint

fun RoutePoint.toGeoPoint(): GeoPoint =
    GeoPoint(latitude, longitude)
