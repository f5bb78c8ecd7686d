package app.overlay

import geo.GeoPoint2

/**
 * Wraps a [geo.GeoPoint2] together with an x/y position and an index.
 *
 * @param point The [geo.GeoPoint2].
 * @see [geo.GeoPoint2]
 */
class MapPointState(val point: GeoPoint2) {
    var x = 0
    var y = 0
    var index: Int = -1
}
