package com.miberen.mapapp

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
import util.FileUtils
import app.util.ScreenUtils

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
                val f = trackRepository.exportTracks(context, exportFormat, context.cacheDir, null, longArrayOf(trackId))
                FileUtils.instance.saveToDownloads(context, f, context.getString(CoreStrings.downloadFolder) + "/" + context.getString(StringIds.exportFolder))
            }
        }

        when (sp.getString("pkey_wf_track_save", "pref_wf_show_on_map")) {
            "pref_wf_show_on_map" -> TrackRepository.showTracks(activity, longArrayOf(trackId), false)
            "pref_wf_show_details" -> {
                val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
                intent.putExtra("trackId", trackId)
                activity.startActivity(intent)
            }
            else -> Toast.makeText(activity, StringIds.trackSaved, Toast.LENGTH_SHORT).show()
        }
    }
}
