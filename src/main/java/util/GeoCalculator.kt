package util

import android.location.Location
import app.util.GridCoord
import geo.GeoPoint

/**
 * Converts locations to UTM grid coordinates (zone, band, easting, northing) with
 * [UtmProjection]. Throws [IllegalArgumentException] outside the UTM latitude range.
 */
class GeoCalculator {

    private val projection = UtmProjection()

    fun convert(location: Location, result: GridCoord) {
        projection.toUtmChecked(GeoPoint(location.latitude, location.longitude), result, false)
    }
}
