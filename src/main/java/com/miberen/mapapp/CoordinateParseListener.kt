/*
 * Receives parse results from CoordinateParser, builds a Coordinate with the parser's label and
 * optional suffix, and hands it to the activity; parse errors are ignored.
 */
package com.miberen.mapapp

import R.CoordinateParser

class CoordinateParseListener(
    private val parser: CoordinateParser,
    private val activity: AddWaypointFromCoordinatesActivity
) : CoordinateParser.LookupCallback {

    override fun onCoordinatesParsed(coordString: String, latLon: DoubleArray) {
        val wp = AddWaypointFromCoordinatesActivity.Coordinate(latLon[0], latLon[1])
        wp.name = parser.getLabel(activity)
        val suffix = parser.getSuffix(activity)
        // The suffix is appended after a space only when it exists and the parsed string is not
        // blank.
        val address = if (null != suffix && !coordString.isBlank()) {
            "$coordString $suffix"
        } else {
            coordString
        }
        wp.address = address
        activity.applyCoord(wp)
    }

    override fun onParseError(errMsg: String) { }
}
