package app.search

import geo.GeoPoint2

/**
 * Extension function to make it easier to perform a reverse lookup.
 *
 * @param gp The lat/lon query-location.
 * @return The found address (more or less nicely formatted) or, if failed for any reason (i.e. no data) then NULL
 */
fun ReverseGeocoder.reverseLookup(gp: GeoPoint2): String? {
    return lookup(gp.latitude, gp.longitude)
}
