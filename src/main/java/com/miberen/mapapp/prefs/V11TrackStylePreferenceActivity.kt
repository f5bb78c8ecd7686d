/*
 * Previews the track style preferences on a map: when the map is ready, the track passed by id
 * (else the newest stored track) is loaded on the IO dispatcher into the map's track layer (type 3)
 * and the map zooms to it. The track layer follows the style preferences itself; changes only
 * refresh the map.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceManager
import app.bulkdownload.TrackRepository
import app.overlay.TrackOverlay
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class V11TrackStylePreferenceActivity : PreferenceHostActivity(R.layout.track_style_prefs_layout) {

    /** -1 when no track was passed: the newest stored track is shown. */
    private var trackId: Long = -1

    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        trackId = intent.getLongExtra("trackId", trackId)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "pref_track_style_show_start_icon",
            "pref_track_style_show_end_icon",
            "pref_track_style_line_width_int",
            "pref_track_style_color" -> refreshMap()
        }
    }

    private fun drawTrack() {
        val ctx = applicationContext
        val repo = TrackRepository.getInstance(ctx)
        scope.launch {
            val trackLayer = getMapController().getLayer(3) as TrackOverlay? ?: return@launch
            val track = withContext(Dispatchers.IO) {
                val id = if (trackId != -1L) trackId else repo.queryTracks("itemType=?", arrayOf("0"), "_id DESC").firstOrNull()?.id
                id?.let { repo.getTrackData(it) }
            } ?: return@launch
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            trackLayer.addTrack(track, MapOverlayManager.getTrackColorFromPrefs(prefs, ctx, 0))
            track.getBbox()?.let { getMapController().zoomToBoundingBox(it) }
            refreshMap()
        }
    }

    override fun onMapReady(view: MapView) {
        drawTrack()
    }
}
