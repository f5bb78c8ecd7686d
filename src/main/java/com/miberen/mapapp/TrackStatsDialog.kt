/*
 * Shows the number of tracks, their earliest and latest time and their total length. onCreate
 * copies the "trackIds" long array from the arguments into trackIds, and onCreateView later loads
 * those tracks from TrackRepository. The arguments must therefore be set before the fragment is
 * created. A single loop folds the minimum and maximum time and sums the lengths. If no tracks
 * come back, the text views keep their layout defaults.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.bulkdownload.TrackRepository
import app.util.DateFormatter
import app.util.DistanceFormatter
import app.util.UnitFormatter
import kotlin.math.max
import kotlin.math.min

/**
 * Simple dialog showing stats of the given tracks
 */
class TrackStatsDialog : DialogFragment() {

    /**
     * Stays empty when the arguments lack the "trackIds" key or array; the repository query then
     * receives an empty list.
     */
    private val trackIds = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            if (bundle.containsKey("trackIds")) {

                bundle.getLongArray("trackIds")?.forEach { id ->
                    trackIds.add(id)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dlg_track_stats, container, false)
        val ctx = requireContext()

        val tvCount = v.findViewById<TextView>(R.id.tv_track_count)
        val tvFrom = v.findViewById<TextView>(R.id.tv_start_time)
        val tvTo = v.findViewById<TextView>(R.id.tv_end_time)
        val tvDistance = v.findViewById<TextView>(R.id.tv_distance)

        val trackInfoList = TrackRepository.get(ctx).queryTracksByIds(trackIds)

        if (!trackInfoList.isNullOrEmpty()) {
            // Sentinel starting values are replaced by the first track. For times 500 and 200,
            // minTime ends at 200 and maxTime at 500.
            var minTime = Long.MAX_VALUE
            var maxTime = Long.MIN_VALUE
            var length = 0.0

            for (trackInfo in trackInfoList) {
                minTime = min(minTime, trackInfo.time)
                maxTime = max(maxTime, trackInfo.time)
                length += trackInfo.length
            }

            tvCount.text = trackInfoList.size.toString()
            tvFrom.text = DateFormatter.formatMillis(minTime)
            tvTo.text = DateFormatter.formatMillis(maxTime)
            // The summed raw length is formatted in default units, then turned into display text.
            tvDistance.text = DistanceFormatter.toDisplayText(UnitFormatter.formatDistanceDefault(length, null), ctx)
        }

        return v
    }
}
