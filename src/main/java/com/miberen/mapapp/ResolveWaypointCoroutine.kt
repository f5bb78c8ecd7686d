/*
 * Reads the activity's input fields for whichever format the CoordinateInput reports and turns
 * them into a Coordinate, or null when parsing fails. Each branch parses with an activity helper.
 * The decimal and degree branches may then project through projReg into the shared
 * activity.projCoords array, whose index 1 becomes latitude and index 0 longitude. A projected
 * result is named after the reference system, and any other result takes the input's name. The
 * Plugin format returns the coordinate given at construction.
 */
package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import app.util.CoordinateInput

internal class ResolveWaypointCoroutine(
    private val input: CoordinateInput,
    private val activity: AddWaypointFromCoordinatesActivity,
    private val coordinate : AddWaypointFromCoordinatesActivity.Coordinate?
) : suspend (CoroutineScope) -> AddWaypointFromCoordinatesActivity.Coordinate? {

    override suspend fun invoke(scope: CoroutineScope): AddWaypointFromCoordinatesActivity.Coordinate? {
        return when (input.getFormat()) {
            CoordinateInput.Type.LatLon -> {
                val lon = activity.lonET.text.toString().trim()
                val lat = activity.latET.text.toString().trim()
                val lonLat = activity.parseDecimalCoord(lon, lat)
                // Projection runs only when parsing succeeded, reference systems are enabled and
                // one is selected; otherwise the parsed value is returned with the input's name.
                if (lonLat != null && !activity.noRefSystems && activity.refSystem != null) {
                    activity.projReg.transform(
                        activity.refSystem!!.srid, lonLat!!.longitude, lonLat.latitude,
                        activity.projCoords, true, false
                    )

                    val coordinate =
                        AddWaypointFromCoordinatesActivity.Coordinate(activity.projCoords[1], activity.projCoords[0])
                    // A projected coordinate takes the reference system's name, not the input's.
                    coordinate.name = activity.refSystem!!.getName()
                    coordinate

                } else {
                    lonLat?.name = input.getName()
                    lonLat
                }
            }
            CoordinateInput.Type.LatLonDegMin, CoordinateInput.Type.LatLonDegMinSec -> {
                // Both degree formats share this branch; for degree-minutes the seconds are passed
                // as empty strings, so the seconds fields are never read.
                val isDegreeMinutes =
                    input.getFormat() == CoordinateInput.Type.LatLonDegMin
                val lonDeg = activity.lonDegET.text.toString().trim()
                val lonMin = activity.lonMinET.text.toString().trim()
                val lonSec =
                    if (isDegreeMinutes) "" else activity.lonSecET.text.toString().trim()

                val latDeg = activity.latDegET.text.toString().trim()
                val latMin = activity.latMinET.text.toString().trim()
                val latSec =
                    if (isDegreeMinutes) "" else activity.latSecET.text.toString().trim()

                // A null result means the fields did not parse, and the whole branch yields null.
                val wp = activity.parseDmsCoord(lonDeg, lonMin, lonSec, latDeg, latMin, latSec)
                if (wp != null) {
                    if (!activity.noRefSystems && activity.refSystem != null) {
                        activity.projReg.transform(
                            activity.refSystem!!.srid,
                            wp.longitude,
                            wp.latitude,
                            activity.projCoords,
                            true,
                            false
                        )


                        val coordinate =
                            AddWaypointFromCoordinatesActivity.Coordinate(activity.projCoords[1], activity.projCoords[0])
                        coordinate.name = activity.refSystem?.getName()

                        coordinate
                    } else {
                        wp.name = input.getName()
                        wp
                    }
                } else null
            }
            CoordinateInput.Type.MGRS -> {
                val coordinate = activity.parseMgrs(activity.mgrsET.text.toString())
                coordinate?.name = input.getName()
                coordinate
            }
            CoordinateInput.Type.UTM -> {
                val easting = activity.eastingET.text.toString().trim()
                val northing = activity.northingET.text.toString().trim()
                val coord = activity.parseUtm(activity.utmZoneET.text.toString(), easting, northing)
                coord?.name = input.getName()
                coord
            }
            CoordinateInput.Type.Proj4 -> {
                val easting = activity.eastingET.text.toString().trim()
                val northing = activity.northingET.text.toString().trim()
                // parseDouble throws NumberFormatException on blank or non-numeric text, and
                // nothing here catches it, so it propagates out of invoke.
                val e = java.lang.Double.parseDouble(easting)
                val n = java.lang.Double.parseDouble(northing)
                return activity.coordFromProjected(input, e, n)
            }
            // The Plugin format does no parsing here: the constructor's coordinate, possibly null,
            // is returned unchanged.
            CoordinateInput.Type.Plugin -> coordinate
            else -> {
                // Any other format is handled like Proj4: the trimmed easting and northing go to
                // coordFromProjected.
                val easting = activity.eastingET.text.toString().trim()
                val northing = activity.northingET.text.toString().trim()
                val e = java.lang.Double.parseDouble(easting)
                val n = java.lang.Double.parseDouble(northing)
                activity.coordFromProjected(input, e, n)
            }
        }
    }
}
