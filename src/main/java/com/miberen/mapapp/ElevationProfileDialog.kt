/*
 * Shows an elevation profile in a dialog, loading the data by an id passed in the arguments.
 * onCreateView inflates the layout, binds the chart and three text views, then starts the load.
 * The stored elevation data is read off the main thread and handed to the chart, whose listener
 * fills the distance, min/max and gain/loss texts once loading ends. Only one load job is kept;
 * starting a new one or destroying the view cancels it.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.ui.ElevationProfileView
import app.bulkdownload.ElevationCache
import geo.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.UnitFormatter
import app.util.DistanceFormatter

@StabilityInferred(parameters = 0)
open class ElevationProfileDialog : DialogFragment() {

    private lateinit var elevView: ElevationProfileView
    private lateinit var tvDist: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvGainLoss: TextView

    /**
     * Read inside the load callback, so the value set from the arguments after the load starts
     * still applies.
     */
    private var showNums = true

    /**
     * Holds the current load so it can be cancelled; it runs in its own scope and is not tied to
     * the fragment lifecycle.
     */
    private var loadJob: Job? = null

    private fun loadElevationProfile(elevId: Long) {
        // Does nothing when the fragment is not attached.
        val ctx = context ?: return

        loadJob?.cancel()
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val elev = withContext(Dispatchers.IO) {
                ElevationCache.getInstance(ctx).getElevationData(elevId)
            }
            // A missing data set leaves the chart and texts empty.
            if (elev != null) {
                elevView.setElevationDataSet(elev, object : Route.RouteListener {
                    fun onStarted() {

                    }

                    override fun onLoaded(elevationDataSet: Route) {
                        // Texts are filled only for valid data, but the chart is redrawn in every
                        // case.
                        if (elevationDataSet.isValid && showNums) {
                            tvDist.text = UnitFormatter.formatDistanceDefault(elevationDataSet.distance, null).format(ctx)
                            tvAltMinMax.text = StringHelper.concat(
                                UnitFormatter.formatElevation(elevationDataSet.minElevation, null).format(ctx),
                                " / ",
                                UnitFormatter.formatElevation(elevationDataSet.maxElevation, null).format(ctx)
                            )
                            tvGainLoss.text = StringHelper.concat(
                                "↗",
                                UnitFormatter.formatElevation(elevationDataSet.ascent, null).format(ctx),
                                " ",
                                "↘",
                                UnitFormatter.formatElevation(elevationDataSet.descent, null).format(ctx)
                            )
                        }
                        elevView.invalidate()
                    }
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dlg_elevation_profile, container, false)

        elevView = v.findViewById(R.id.elevation_profile_view)
        tvDist = v.findViewById(R.id.tv_dist)
        tvAltMinMax = v.findViewById(R.id.tv_alt_min_max)
        tvGainLoss = v.findViewById(R.id.tv_gain_loss)

        arguments?.apply {
            // Loading starts only when an id is supplied; without one the dialog stays empty.
            if (containsKey("elevId")) loadElevationProfile(getLong("elevId"))
            if (containsKey("showNums")) showNums = getBoolean("showNums")
        }
        // Hides the numbers container when they are turned off.
        if (!showNums) {
            v.findViewById<View>(R.id.container_nums).visibility = View.GONE
        }

        return v
    }

    override fun onDestroyView() {
        // Stops a pending load so it does not go on to update this layout's views.
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    companion object
}
