/*
 * Builds a TimeInterpolator over a track, enables the data sets that the track's flags allow,
 * shows one axis marker per enabled set, stores the interpolator on the fragment and then moves
 * the map and the distance label to walkTrack, which is read only after interpolate has been given
 * it.
 */
package com.miberen.mapapp

import android.content.Context
import geo.GeoPoint
import geo.TrackInfo
import app.util.PathInterpolator
import app.util.TimeInterpolator

/**
 * Builds the chart data for the given track points, shows the axis markers for the
 * available data sets and updates the map position and distance label.
 */
internal suspend fun TrackDetailFragment.TrackDataRefresher(track: ArrayList<GeoPoint>, context: Context, trackInfo: TrackInfo) {
    val ti = TimeInterpolator(track)
    ti.interpolate(0L, walkTrack)

    if (trackInfo.isElevated) {
        val elevation = elevationData
        if (elevation != null) {
            ti.addDataSet(PathInterpolator.DataSetElevation(elevation))
            // The marker is created on the first refresh only; later calls just re-show it, so
            // refreshing never adds a second cursor.
            if (axisMarkersQ == null) {
                axisMarkersQ = axisViewElevation.addCursor(context, 0f, walkTrack.elevation.toFloat())
            } else {
                axisMarkersQ?.let { it.isVisible = true }
            }
        }

        // Highlighted or locked tracks show speed even when hidden; for example, a hidden locked
        // track gets speed but no accuracy.
        if (!trackInfo.isHidden || trackInfo.isHighlighted || trackInfo.isLocked) {
            ti.speedEnabled = true
            if (axisMarkersP == null) {
                axisMarkersP = axisViewSpeed.addMarker(context, 0f, walkTrack.speed.toFloat())
            } else {
                axisMarkersP?.let { it.isVisible = true }
            }
        }

        if (!trackInfo.isHidden) {
            ti.accuracyEnabled = true
            if (axisMarkersR == null) {
                axisMarkersR = axisViewAcc.addMarker(context, 0f, walkTrack.accuracy)
            } else {
                axisMarkersR?.let { it.isVisible = true }
            }
        }
    }

    timeInterpolator = ti

    val waypoint = mapFrag.lookupCoordInfoFor(context, walkTrack.point)
    waypoint.setLabelEnabled(true)
    setMapPosition(waypoint)

    updateDistanceLabel(
        walkTrack,
        dateUtils.formatTime(walkTrack.timestamp)
    )
}
