package app.util

import geo.Track
import geo.TrackPoint

/**
 * A collection of static helper to extract some track related information.
 *
 */
object TrackStats {

    /**
     * Get all points from all segments.
     *
     * @param track The track.
     * @return The list of points or null if the track has no segments.
     */
    fun getTrackPoints(track: Track): ArrayList<TrackPoint>? {
        val segments = track.segments
        return if (segments.size > 0) {
            val list = ArrayList<TrackPoint>()
            for (seg in segments) {
                if (!seg.points.isNullOrEmpty()) {
                    list.addAll(seg.points!!)
                }
            }
            list
        } else {
            null
        }
    }

    /**
     * Get the length of a track. This is the sum of all segments.
     *
     * @param track The track.
     * @return The length.
     */
    fun getLength(track: Track?): Double {
        var sum = 0.0
        track?.let {
            if (it.hasSegments()) {
                for (seg in track.segments) {
                    sum += GeoUtils.geometry.pathLength(seg.points)
                }
            }
        }
        return sum
    }

    fun getDuration(trackPoints: List<TrackPoint>?): Long {
        return if (trackPoints == null || trackPoints.size < 2) -1L
        else trackPoints.last().time - trackPoints.first().time
    }
}
