/*
 * Shows a summary of the live, unsaved track: a non-interactive map preview plus start date,
 * duration and distance, and three buttons. onCreate wires the views and configures the map
 * fragment. onResume creates a LocationTracker and loads the track off the main thread, and
 * onPause unbinds that tracker. The tracking binder arrives through onServiceBound and is handed
 * to setTrackingService. The show and stop buttons act only if getTrackingService already returns
 * it, and they finish the activity either way.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.ui.EdgeToEdge2
import app.bulkdownload.TrackRepository
import geo.AggregatedTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.UnitFormatter

class UnsavedTrackDataActivity : BaseTrackingActivity(), LocationTracker.TrackingServiceListener {

    override fun onServiceBound(trackingService: TrackingService.TrackingBinder) {
        setTrackingService(trackingService)
    }

    private lateinit var mapFrag: TileMapPreviewFragment

    private lateinit var tvDate: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView

    private var trackingWatcher: LocationTracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is switched on only where supported, and insets are applied to the content
        // root after setContentView has created it.
        val edEdSupported = EdgeToEdge2.isEdgeToEdgeSupported()
        if (edEdSupported) {
            enableEdgeToEdge()
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_unsaved_track_data)
        if (edEdSupported) {
            val root = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdge2.applyInsets(root)
        }

        tvDate = findViewById(R.id.tv_date)
        tvDuration = findViewById(R.id.tv_duration)
        tvDistance = findViewById(R.id.tv_distance)

        findViewById<Button>(R.id.bt_forget_track).setOnClickListener {
            val frag = AddTrackDialogFragment()
            val args = Bundle()
            // The dialog gets hide_dscrd_bt set to true.
            args.putBoolean("hide_dscrd_bt", true)
            frag.arguments = args
            DialogHelper.showDialogFragment(this, frag)

        }

        findViewById<Button>(R.id.bt_show_track).setOnClickListener {
            // If no binder has been received yet, nothing is opened, but finish still runs.
            getTrackingService()?.also { binder ->
                TrackingLauncher.openRecordedTrack(this, binder, 64558L)
            }
            finish()
        }

        findViewById<Button>(R.id.bt_stop_tracking).setOnClickListener {
            getTrackingService()?.also { binder ->
                TrackingLauncher.stopTrackingService(this, binder)
            }
            finish()
        }

        // A missing or mistyped fragment is logged and onCreate returns before any map
        // configuration.
        try {
            mapFrag = supportFragmentManager.findFragmentById(R.id.fr_map) as TileMapPreviewFragment
        } catch (e: Exception) {
            ErrorLog.logException(e)
            return
        }

        try {
            val config = mapFrag.createInitConfig(this)
            // A null config skips all the settings below.
            if (config != null) {
                // Zoom controls, toggle button, doDraw, zoom animation and interaction are all
                // turned off, so the preview only displays the track.
                config.showZoomControls = false
                config.showToggleButton = false
                config.doDraw = false
                config.showZoomAnimation = false
                config.interactive = false

                mapFrag.applyInitConfig(this, config)
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
    }

    override fun onPause() {
        super.onPause()

        trackingWatcher?.unbindService()
    }

    override fun onResume() {
        super.onResume()

        // A new tracker is made on each resume, matching the unbindService call in onPause. This
        // activity is both context and listener, so onServiceBound receives the binder.
        trackingWatcher = LocationTracker(this, this)

        CoroutineScope(Dispatchers.Main).launch {
            val trackMan = TrackRepository.getInstance(this@UnsavedTrackDataActivity)
            // the live (unsaved) track and, if there is one, its aggregated data
            val pair = withContext(Dispatchers.IO) {
                // trackWithSegments may be null; AggregatedTrack is built only for a non-null
                // track, so both pair members are null together.
                val trk = trackMan.trackWithSegments
                Pair(trk, trk?.let { AggregatedTrack(it) })
            }

            pair.first?.also { trk ->
                mapFrag.showTrack(trk, true)
            }

            pair.second?.also { aggTrack ->
                tvDate.text = DateFormatter.formatMillis(aggTrack.startTime)
                // Duration is endTime minus startTime, for example 61000 minus 1000 gives 60000
                // for the formatter.
                tvDuration.text = UnitFormatter.formatDurationText(aggTrack.endTime - aggTrack.startTime)
                val data = UnitFormatter.formatDistanceDefault(aggTrack.length, null)
                // The formatted distance needs the activity context to build its text.
                tvDistance.text = data.format(this@UnsavedTrackDataActivity)
            }
        }
    }

}
