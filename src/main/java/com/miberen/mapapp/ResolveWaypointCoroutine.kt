package com.miberen.mapapp

import kotlinx.coroutines.CoroutineScope
import app.util.CoordinateInput

class ResolveWaypointCoroutine(
    private val input: CoordinateInput,
    private val activity: AddWaypointFromCoordinatesActivity,
    private val coordinate : AddWaypointFromCoordinatesActivity.Coordinate?
) : suspend (CoroutineScope) -> AddWaypointFromCoordinatesActivity.Coordinate? {

    override suspend fun invoke(scope: CoroutineScope): AddWaypointFromCoordinatesActivity.Coordinate? {
        return when (input.getFormat()) {
            CoordinateInput.Format.LatLon -> {
                val lon = activity.lonET.text.toString().trim()
                val lat = activity.latET.text.toString().trim()
                val lonLat = activity.parseDecimalFor(lon, lat)
                if (!activity.isNoRefSystems && activity.refSystem != null) {
                    activity.projReg.transform(
                        activity.refSystem!!.getSystemId(), lonLat!!.getLongitude(), lonLat.getLatitude(),
                        activity.projCoords, true, false
                    )

                    val coordinate =
                        AddWaypointFromCoordinatesActivity.Coordinate(activity.projCoords[1], activity.projCoords[0])
                    coordinate.setName(activity.refSystem!!.getName())
                    coordinate

                } else {
                    lonLat?.setName(input.getName())
                    lonLat
                }
            }
            CoordinateInput.Format.LatLonDegMin, CoordinateInput.Format.LatLonDegMinSec -> {
                val isDegreeMinutes =
                    input.getFormat() == CoordinateInput.Format.LatLonDegMin
                val lonDeg = activity.lonDegET.text.toString().trim()
                val lonMin = activity.lonMinET.text.toString().trim()
                val lonSec =
                    if (isDegreeMinutes) "" else activity.lonSecET.text.toString().trim()

                val latDeg = activity.latDegET.text.toString().trim()
                val latMin = activity.latMinET.text.toString().trim()
                val latSec =
                    if (isDegreeMinutes) "" else activity.latSecET.text.toString().trim()

                val wp = activity.parseDmsFor(lonDeg, lonMin, lonSec, latDeg, latMin, latSec)
                if (wp != null) {
                    if (!activity.isNoRefSystems && activity.refSystem != null) {
                        activity.projReg.transform(
                            activity.refSystem!!.getSystemId(),
                            wp.getLongitude(),
                            wp.getLatitude(),
                            activity.projCoords,
                            true,
                            false
                        )


                        val coordinate =
                            AddWaypointFromCoordinatesActivity.Coordinate(activity.projCoords[1], activity.projCoords[0])
                        coordinate.setName(activity.refSystem?.getName())

                        coordinate
                    } else {
                        wp.setName(input.getName())
                        wp
                    }
                } else null
            }
            CoordinateInput.Format.MGRS -> {
                val coordinate = activity.parseMgrsCoord(activity.mgrsET.text.toString())
                coordinate?.setName(input.getName())
                coordinate
            }
            CoordinateInput.Format.UTM -> {
                val easting = activity.eastingET.text.toString().trim()
                val northing = activity.northingET.text.toString().trim()
                val coord = activity.parseUtmCoordFor(activity.utmZoneET.text.toString(), easting, northing)
                coord?.setName(input.getName())
                coord
            }
            CoordinateInput.Format.Proj4 -> {
                val easting = activity.eastingET.text.toString().trim()
                val northing = activity.northingET.text.toString().trim()
                val e = java.lang.Double.parseDouble(easting)
                val n = java.lang.Double.parseDouble(northing)
                return activity.coordFromProjectedFor(input, e, n)
            }
            CoordinateInput.Format.Plugin -> coordinate
            else -> {
                val easting = activity.eastingET.text.toString().trim()
                val northing = activity.northingET.text.toString().trim()
                val e = java.lang.Double.parseDouble(easting)
                val n = java.lang.Double.parseDouble(northing)
                activity.coordFromProjectedFor(input, e, n)
            }
        }
    }
}
