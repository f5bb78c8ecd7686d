/*
 * Lets the user pick a backup archive, shows what it holds and restores the chosen parts. A
 * picked, passed-in or saved URI goes to startBackupLoad, where ReadBackupTask reads the metadata
 * off the main thread and fills the header views and checkbox rows through setRowState. The
 * checkboxes drive updateRestoreButton, and the restore button opens a confirm dialog whose
 * positive callback runs RestoreDataTask with backupUri. Every dialog reports back through the
 * ConfirmDialog listener methods, keyed by the "action" number put in its arguments. A
 * LocationTracker, created in onResume and unbound in onPause, can switch the flipper away once
 * its service is bound.
 */
package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.RemoteException
import app.util.DialogHelper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import app.ui.ConfirmDialog
import app.util.DateFormatter
import app.util.FileLoader
import app.util.FileUtils
import com.miberen.mapapp.backup.RestoreMetaReader
import com.miberen.mapapp.backup.RestoreZipExtractor
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.util.Logger
import app.util.PermissionHelper
import com.jakewharton.processphoenix.ProcessPhoenix
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.jvm.internal.Ref
import model.BackupMeta

class RestoreActivity : BaseLayoutActivity(), LocationTracker.TrackingServiceListener, CompoundButton.OnCheckedChangeListener,
    ConfirmDialog.ConfigDialogListener {

    /**
     * Its child index selects the screen: startBackupLoad shows child 1 and onServiceBound shows
     * child 3.
     */
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var appnameTV: TextView
    private lateinit var versionTV: TextView
    private lateinit var timeTV: TextView
    private lateinit var waypointsCB: CheckBox
    private lateinit var waypointsCBTV: TextView
    private lateinit var waypointPhotosCB: CheckBox
    private lateinit var waypointPhotosCBTV: TextView
    private lateinit var tracksCB: CheckBox
    private lateinit var tracksCBTV: TextView
    private lateinit var routesCB: CheckBox
    private lateinit var routesCBTV: TextView
    private lateinit var restoreBT: Button

    /**
     * Read by onSaveInstanceState and by the action 5 confirm callback; in the code here it is set
     * only through resetRestoreState.
     */
    private var backupUri: Uri? = null

    /**
     * Replaced with a new tracker on every onResume and unbound in onPause, so it has a binding
     * only while the activity is resumed.
     */
    private var stateMonitor: LocationTracker? = null

    private fun updateRestoreButton() {
        // The photos box is left out, so photos alone cannot enable a restore; for example, only
        // photos checked with tracks checked but disabled leaves the button off.
        restoreBT.isEnabled = (waypointsCB.isEnabled && waypointsCB.isChecked) || (tracksCB.isEnabled && tracksCB.isChecked) || (routesCB.isEnabled && routesCB.isChecked)
    }

    private fun startBackupLoad(uri: Uri?) {
        // The flipper switches before the task runs, so child 1 stays shown even when the URI is
        // null and the task returns nothing.
        viewFlipper.displayedChild = 1
        ReadBackupTask().execute(uri)
    }

    private inner class ReadBackupTask : AsyncTask<Uri?, Void, BackupMeta?>() {
        /**
         * RestoreMetaReader receives this holder and may store an exception in it on the worker
         * thread; onPostExecute reads it afterwards on the main thread.
         */
        private val errorRef = Ref.ObjectRef<Exception?>()

        override fun doInBackground(vararg params: Uri?): BackupMeta? {
            // A null URI skips reading, so onPostExecute gets null, leaves the views unchanged and
            // shows no error unless errorRef was set.
            val backupUri1 = params[0] ?: return null
            return RestoreMetaReader(this@RestoreActivity, backupUri1, errorRef).read()
        }

        override fun onPostExecute(result: BackupMeta?) {
            // An invalid or null result leaves every row as it was, but the error check below
            // still runs, so an error dialog can follow a filled form.
            if (result != null && result.isValid) {
                val res = resources
                appnameTV.text = result.appName
                versionTV.text = "${result.versionString} (${result.versionCode})"
                timeTV.text = DateFormatter.formatMillis(result.timestamp)

                // The second number is the highest database version this code accepts: a backup
                // whose waypoints database is version 11 is refused against 10.
                setRowState(waypointsCB, waypointsCBTV, result.hasWaypointsDb, 10, result.dbWaypointsVersion, res.getQuantityString(R.plurals.waypoints_count, result.countWaypoints, result.countWaypoints))
                setRowState(tracksCB, tracksCBTV, result.hasTracksDb, 12, result.dbTracksVersion, res.getQuantityString(R.plurals.tracks_count, result.countTracks, result.countTracks))
                setRowState(routesCB, routesCBTV, result.hasRoutesDb, 9, result.dbRoutesVersion, res.getQuantityString(R.plurals.routes_count, result.countRoutes, result.countRoutes))
                waypointPhotosCB.isEnabled = result.hasPhotos
                waypointPhotosCBTV.isEnabled = result.hasPhotos
                waypointPhotosCBTV.text = res.getQuantityString(R.plurals.photos_count, result.photoCount, result.photoCount)

                updateRestoreButton()
            }

            errorRef.element?.let {
                // The dialog's only button leads to action 7, and both the positive and negative
                // callbacks finish on 7.
                val dlg = DialogHelper.createMessageDialog(getString(R.string.error), it.localizedMessage ?: it.message ?: "")
                // The action is added only if the helper created the dialog with an arguments
                // bundle.
                dlg.arguments?.putInt("action", 7)
                DialogHelper.show(this@RestoreActivity, dlg)
            }
        }
    }

    private inner class RestoreDataTask : AsyncTask<Uri?, Void, Boolean>() {
        private var restoreWaypoints: Boolean = false
        private var restorePhotos: Boolean = false
        private var restoreTracks: Boolean = false
        private var restoreRoutes: Boolean = false
        /**
         * Evaluated once, when the task is constructed on the main thread, and handed to the
         * extractor as its target directory.
         */
        private val backupDir = FileLoader.getPhotoDir(applicationContext)

        override fun doInBackground(vararg params: Uri?): Boolean {
            // Without a URI, for example when backupUri was never set, the task reports failure
            // and the action 7 dialog follows.
            val uri = params[0] ?: return false
            return RestoreZipExtractor(this@RestoreActivity, uri, restoreWaypoints, restoreTracks, restoreRoutes, restorePhotos, backupDir).extract()
        }

        private fun showResultDialog(restoreOK: Boolean) {
            // A dialog is not shown on an activity that is already finishing when the restore
            // completes.
            if (isFinishing) {
                return
            }
            val d = ConfirmDialog()
            d.arguments = Bundle().apply {
                putInt("action", if (restoreOK) 6 else 7)
                putString("msg", getString(if (restoreOK) R.string.restore_done_msg else R.string.restore_failed))
                // With the positive button hidden, the OK button is the negative one, so
                // onNegativeButtonClicked handles both outcomes: 6 restarts the process and 7
                // finishes.
                putBoolean("bt.pos.visible", false)
                putString("bt.neg.txt", getString(android.R.string.ok))
            }
            DialogHelper.show(this@RestoreActivity, d)
        }

        override fun onPostExecute(result: Boolean) {
            showResultDialog(result)
        }

        override fun onPreExecute() {
            // The checkbox states are copied on the main thread before doInBackground starts,
            // since the worker must not touch views; a hidden photos box still contributes its
            // checked state.
            restoreWaypoints = waypointsCB.isChecked
            restorePhotos = waypointPhotosCB.isChecked
            restoreTracks = tracksCB.isChecked
            restoreRoutes = routesCB.isChecked
        }
    }

    private fun readStream(stream:InputStream): String {
        val br = BufferedReader(InputStreamReader(stream))
        val sb : StringBuilder = StringBuilder()
        // Lines are joined without separators, so "a\nb" becomes "ab"; the stream is not closed
        // here.
        br.lineSequence().forEach {
            sb.append(it)
        }
        return sb.toString()
    }

    private fun pickBackupFile() {
        try {
            // When the helper returns true, no picker is opened in this call.
            if (PermissionHelper.requestIfNeeded(this, 2)) {
                return
            }

            Intent(this, FileBrowseActivity::class.java).apply {
                action = "de.miberen.tilemapview.util.PICK_FILE"
                putExtra("com.miberen.filebrowser.TITLETEXT", getString(R.string.select))
                putExtra("start.dir", AppUtils.getRootStorageDir(this@RestoreActivity).absolutePath)
                // The browser is asked to offer only files ending in ".atlbackup"; the result
                // comes back with request code 1.
                putExtra("de.miberen.tilemapview.util.FILEEXT", ".atlbackup")
                startActivityForResult(this, 1)
            }
        } catch (e: Exception) {
            Logger.logException(e)
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are dropped; request codes 1 and 2 are both taken as a
        // chosen file URI.
        if (resultCode != RESULT_OK) return

        if (requestCode == 1 || requestCode == 2) {
            data?.let {
                // The intent's data can still be null here and is passed on as is.
                startBackupLoad(data.data)
            }
        }
    }

    // Enables a restore option only if the backup holds the database file and its version is supported
    private fun setRowState(
        cb: CheckBox,
        tv: TextView,
        hasFile: Boolean,
        acVersion: Int,
        dbVersion: Int,
        okText: String
    ) {
        // Equal versions count as supported: 12 against 12 passes, 13 against 12 fails.
        val versionOK = acVersion >= dbVersion
        cb.isEnabled = hasFile && versionOK
        if (!cb.isEnabled) {
            val errorText = if (!hasFile) {
                "DB file not present."
            } else if (!versionOK) {
                "DB versions not matching ($dbVersion > $acVersion)"
            } else {
                return
            }
            // A disabled row shows the reason instead of the count, for example "DB versions not
            // matching (13 > 12)".
            tv.text = errorText
        } else {
            tv.text = okText
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Every box, photos included, calls this after any change, so the button state follows
        // each toggle.
        updateRestoreButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore)

        viewFlipper = findViewById(R.id.viewflipper)

        appnameTV = findViewById(R.id.tv_backup_app)
        versionTV = findViewById(R.id.tv_backup_version)
        timeTV = findViewById(R.id.tv_backup_time)

        waypointsCB = findViewById(R.id.cb_restore_waypoints)
        // Each box uses the activity as its listener, which routes every toggle to
        // onCheckedChanged.
        waypointsCB.setOnCheckedChangeListener(this)
        waypointPhotosCB = findViewById(R.id.cb_restore_waypoint_photos)
        waypointPhotosCB.setOnCheckedChangeListener(this)
        tracksCB = findViewById(R.id.cb_restore_tracks)
        tracksCB.setOnCheckedChangeListener(this)
        routesCB = findViewById(R.id.cb_restore_routes)
        routesCB.setOnCheckedChangeListener(this)

        waypointsCBTV = findViewById(R.id.tv_cb_restore_waypoints)
        waypointPhotosCBTV = findViewById(R.id.tv_cb_restore_waypoint_photos)
        // Hiding the photos row does not change its checkbox state.
        if (!resources.getBoolean(R.bool.wp_photos_supported)) {
            waypointPhotosCB.visibility = View.GONE
            waypointPhotosCBTV.visibility = View.GONE
        }
        tracksCBTV = findViewById(R.id.tv_cb_restore_tracks)
        routesCBTV = findViewById(R.id.tv_cb_restore_routes)

        findViewById<Button>(R.id.bt_pick_file).setOnClickListener { pickBackupFile() }
        restoreBT = findViewById(R.id.bt_restore)
        restoreBT.setOnClickListener {
            val d = ConfirmDialog()
            d.arguments = Bundle().apply {
                // Action 5 comes back to onPositiveButtonClicked, which starts RestoreDataTask
                // with the current backupUri.
                putInt("action", 5)
                putString("msg", getString(R.string.restore_confirm_msg))
                putString("bt.pos.txt", getString(R.string.select))
            }
            DialogHelper.show(this, d)
        }

        // Only on a fresh start; after recreation the load is started again from
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            MapSettings.getSpecifics(this).createDownloader(application).initialize(application, object : MapExtension.ResultCallback { override fun onResult(initResult: MapExtension.Result) {
                when (initResult.state) {
                    MapExtension.Result.State.ERROR -> {
                        Toast.makeText(this@RestoreActivity, R.string.restore_failed, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                    MapExtension.Result.State.FALLBACK, MapExtension.Result.State.OK -> {
                        // The intent's data URI is loaded only after the downloader is initialized
                        // and the storage root is writable; otherwise the activity closes.
                        if (FileUtils.isWritable(AppUtils.getRootStorageDir(application))) {
                            intent?.data?.let { startBackupLoad(it) }
                        } else {
                            Toast.makeText(applicationContext, R.string.restore_failed, Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }
                    else -> {}
                }
            } })
            // This check runs right after initialize is called, without waiting for its callback.
            if (intent.hasExtra("backup_file_uri")) {
                startBackupLoad(intent.getParcelableExtra("backup_file_uri"))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        stateMonitor?.unbindService()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey("backup_file_uri")) {
            // Restarts the metadata read for the saved URI, because the views are recreated empty.
            startBackupLoad(savedInstanceState.getParcelable("backup_file_uri"))
        }
    }

    override fun onResume() {
        super.onResume()
        stateMonitor = LocationTracker(this, this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved when no URI has been set, so recreation then starts with an empty form.
        backupUri?.let {
            outState.putParcelable("backup_file_uri", it)
        }
    }

    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        try {
            // State 0 keeps the current screen; any other state switches to child 3.
            if (service.state == 0) {
                return
            }
            viewFlipper.displayedChild = 3
        } catch (re: RemoteException) {
            Logger.logException(re)
        }
    }

    override fun onNegativeButtonClicked(action: Int, extras: Intent?) {
        when (action) {
            // Action 6 follows a successful restore and restarts the whole process.
            6 -> ProcessPhoenix.triggerRebirth(this)
            7 -> finish()
        }
    }

    override fun onDialogCancelled(action: Int) {}

    override fun onPositiveButtonClicked(action: Int, extras: Intent?) {
        when (action) {
            5 -> RestoreDataTask().execute(backupUri)
            7 -> finish()
        }
    }

    override fun onNeutralButtonClicked(action: Int) {}

    companion object {
        /** Remembers [uri] as the backup being read (as ReadBackupTask does). */
        @JvmStatic
        fun resetRestoreState(activity: RestoreActivity, uri: Uri) {
            // The URI is stored here but no read is started.
            activity.backupUri = uri
        }

        /** Reads the text of the current zip entry (the meta.inf descriptor). */
        @JvmStatic
        fun readMetaText(activity: RestoreActivity, stream: InputStream): String = activity.readStream(stream)

        /** Writes the current zip entry to the database file [dest] (as RestoreDataTask does). */
        @JvmStatic
        fun restoreDatabase(activity: RestoreActivity, zis: ZipInputStream, dest: File) {
            try {
                // copyTo reads only up to the end of the current zip entry; use closes the file,
                // but the zip stream stays open for the caller's next entry.
                FileOutputStream(dest).use { fos -> zis.copyTo(fos) }
            } catch (e: Exception) {
                Logger.logException(e)
                // The exception is logged and then rethrown, so the caller still sees the failure.
                throw e
            }
        }
    }

    private class BackupInfo {
        var appName: String? = null
        var packageName: String? = null
        var versionName: String? = null
        var versionCode: Int = 0
        var timestamp: Long = 0L
        var hasWaypoints: Boolean = false
        var waypointsDbVersion: Int = 0
        var hasTracks: Boolean = false
        var tracksDbVersion: Int = 0
        var hasRoutes: Boolean = false
        var routesDbVersion: Int = 0
        var hasPhotos: Boolean = false
        var photoCount: Int = 0
        var countWaypoints: Int = 0
        var countTracks: Int = 0
        var countRoutes: Int = 0

        /**
         * Only the three name fields are checked; zero versions, counts or timestamp still count
         * as valid.
         */
        val isValid: Boolean
            get() = appName != null && packageName != null && versionName != null
    }
}
