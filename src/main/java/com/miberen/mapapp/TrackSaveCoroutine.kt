/*
 * Persists the track held in NavigationState, either as a new track or by appending its settled
 * points to an existing one. Afterwards it always clears NavigationState's route and selected
 * index, whether or not anything was saved, so the next recording starts empty.
 */
package com.miberen.mapapp

import geo.RouteInfo
import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import coreres.CoreStrings
import geo.TrackInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.bulkdownload.TrackRepository
import app.util.FileUtils
import app.util.ScreenUtils

/**
 * Saves the currently recorded track, either as a new track or by adding its points to the existing
 * track given by [trackInfo], and resets the recording state afterwards.
 *
 * @param trackInfo Info of the track to save.
 * @param activity The [TileMapActivity] whose map controller stores the track.
 * @return the id of the saved track (-1 if nothing was saved) and [RouteInfo.isFinished] of [trackInfo].
 */
internal suspend fun trackSaveCoroutine(trackInfo: RouteInfo, activity: TileMapActivity): Pair<Long, Boolean> {
    val trkId: Long
    val currentTrackToSave = NavigationState.currentRoute

    if (currentTrackToSave != null) {
        // An id other than -1 marks an existing track, so only its settle points are appended and
        // the id comes back from appendTrackPoints.
        trkId = if (trackInfo.id != -1L) {
            // handle the "add to existing track" case
            activity.getMapController().appendTrackPoints(trackInfo, currentTrackToSave.routeSettlePoints)
        } else {
            trackInfo.status = NavigationState.selectedIndex
            currentTrackToSave.routeInfo = trackInfo
            activity.getMapController().saveTrack(currentTrackToSave)
        }
    } else {
        trkId = -1L
    }
    // clear the current recorded Track data
    NavigationState.currentRoute = null
    NavigationState.selectedIndex = 0

    return Pair(trkId, trackInfo.isFinished())
}

/**
 * Saves the recorded track and, depending on the preferences, exports it and
 * shows it on the map or opens its details.
 */
internal class TrackSaveCoroutine(
    private val activity: FragmentActivity,
    private val trackname: String,
    private val description: String?,
    private val comment: String?,
    private val parentId: Long
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ScreenUtils.setOrientationLock(activity, true)
        val trackId = withContext(Dispatchers.IO) {
            val trackRepository = TrackRepository.getOrCreate(activity)
            val ti = TrackInfo(trackname, description, comment)
            if (parentId != -1L) {
                ti.parentId = parentId
            }
            trackRepository.saveRecordedTrack(ti)
        }
        ScreenUtils.setOrientationLock(activity, false)

        if (trackId == -1L) {
            return
        }

        val sp = PreferenceManager.getDefaultSharedPreferences(activity)
        if (sp.getBoolean("pkey_wf_track_save_export", false)) {
            val context = activity.applicationContext

            val exportFormat = when (sp.getString("pkey_wf_track_save_export_format", "gpx")) {
                "kml" -> FileExportUtils.ExportFormat.KML
                "kmz" -> FileExportUtils.ExportFormat.KMZ
                else -> FileExportUtils.ExportFormat.GPX
            }

            withContext(Dispatchers.IO) {
                val trackRepository = TrackRepository.getOrCreate(context)
                val f = trackRepository.export(context, exportFormat, context.cacheDir, null, longArrayOf(trackId))
                FileUtils.instance.saveToDownloads(context, f, context.getString(CoreStrings.downloadFolder) + "/" + context.getString(StringIds.exportFolder))
            }
        }

        when (sp.getString("pkey_wf_track_save", "pref_wf_show_on_map")) {
            "pref_wf_show_on_map" -> TrackRepository.startTracksActivity(activity, longArrayOf(trackId), false)
            "pref_wf_show_details" -> {
                val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
                intent.putExtra("trackId", trackId)
                activity.startActivity(intent)
            }
            else -> Toast.makeText(activity, StringIds.trackSaved, Toast.LENGTH_SHORT).show()
        }
    }
}
