/*
 * Shows the progress of a bulk map-tile download and lets the user cancel or restart it. onCreate
 * binds the labels and passes the intent to the view model. That model's callback stores the
 * primary and fallback download descriptions and creates a LongRunningTaskController. When the
 * controller reports ready, onServiceReady either builds and submits a new task or attaches to the
 * one already running. Progress and finish events arrive on downloadListener, tile events arrive
 * on the activity itself, and both post their view changes to rootView. currentTask, menuState and
 * the menu item with id 1 tie the callbacks, the menu and the back-key dialog together.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.bulkdownload.BulkDownloadStore.BulkDownloadInfo
import com.miberen.mapapp.lrt.BulkDownloadTask
import com.miberen.mapapp.lrt.CacheMapAlongTrackTask
import com.miberen.mapapp.lrt.CacheMapLongRunningTask
import com.miberen.mapapp.lrt.LongRunningTask
import com.miberen.mapapp.lrt.LongRunningTaskController
import com.miberen.mapapp.lrt.MapOverlay
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.CCirculaProgressView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CircularValueView
import com.miberen.mapapp.views.MultilineCLabel
import app.ui.ConfirmDialog
import res.ColorRes
import res.ResStrings
import com.miberen.mapapp.TrackType
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.DistanceFormatter
import app.util.ErrorLog
import app.util.FileUtils
import app.util.UnitFormatter
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat

class BulkDownloadProgressActivity : AppCompatActivity(),
    LongRunningTaskController.ReadyListener,
    CacheMapLongRunningTask.Listener,
    ConfirmDialog.ConfigDialogListener {

    companion object {}

    private lateinit var rootView: View

    private lateinit var bulkDownloadProgressView: BulkDownloadProgressView

    private lateinit var tvDetails: TextView
    private lateinit var dfProgress: CCirculaProgressView
    private lateinit var dfTimeRemain: CLabel

    private lateinit var dfTilesCount: MultilineCLabel
    private lateinit var clTilesLoad: CLabel
    private lateinit var clTilesExisting: CLabel
    private lateinit var clTilesFailed: CLabel

    private lateinit var clBytesLoad: CLabel
    private lateinit var clFreeSpace: CLabel

    private lateinit var clNetSpeed: CLabel

    private lateinit var cacheRoot: File

    /**
     * Created only inside the view model's intent callback, so it stays null until handleIntent
     * has delivered the download descriptions.
     */
    private var downloadManager: LongRunningTaskController? = null
    /**
     * The task whose listener is this activity; set in acceptTask and read by the progress,
     * finish, restart and destroy paths.
     */
    private var currentTask: CacheMapLongRunningTask? = null
    /**
     * Preferred description for a new task; fallbackMapInfo is used only when this one is null.
     */
    private var mapInfo: BulkDownloadInfo? = null
    private var fallbackMapInfo: BulkDownloadInfo? = null

    /**
     * Drives the single menu item: STOP offers cancel, RESTART re-runs a failed task, DISABLED
     * greys it out.
     */
    private var menuState = MenuState.STOP

    /**
     * Tile counts use '.' as the grouping separator, so 12345 is shown as "12.345".
     */
    private val decimalFormat = (NumberFormat.getInstance() as DecimalFormat).apply {
        decimalFormatSymbols = decimalFormatSymbols.apply {
            groupingSeparator = '.'
        }
    }

    private val units = DistanceFormatter()
    /**
     * Cleared after the first progress update, so the task description is written into tvDetails
     * once and not rewritten on every tick.
     */
    private var showDetails = true

    private val viewModel: DownloadLayerViewModel by viewModels()

    /**
     * Receives task-level events from the controller; every view change it makes is posted to
     * rootView because the callbacks may come from another thread.
     */
    private val downloadListener = object : MapOverlay.DrawTarget() {

        // Remembers the last state acted on so the AwaitingTermination branch runs once per
        // transition, not on every progress tick.
        private var lastState: LongRunningTask.TaskState? = null

        override fun onTaskProgress(
            tag: String?,
            bytesTransferred: Long,
            contentLength: Long,
            what: CharSequence?
        ) {
            // Raw byte counts are passed through; updateUI turns them into a percentage.
            updateUI(bytesTransferred, contentLength, true)
        }

        override fun onTaskUpdate(task: LongRunningTask?) {
            acceptTask(task)
        }

        override fun onTaskFinished(
            actionCode: String?,
            msg: String?,
            success: Boolean
        ) {
            if (DeviceUtils.isActivityAlive(this@BulkDownloadProgressActivity)) {
                // A finish event without a tracked task is ignored.
                val task =
                    currentTask ?: return
                // Reports 100 of 100 bytes. On failure the circle is left untouched here and set
                // below from the tile counts instead.
                updateUI(100, 100, success)
                rootView.post {
                    if (!msg.isNullOrBlank()) {
                        tvDetails.text = msg
                    } else {
                        tvDetails.setText(if (success) ResourceIdBlockE.downloadSucceeded else ResourceIdBlockE.downloadFailed)
                    }
                    // A successful run, or a task whose bulkDownloadId is -1, leaves nothing to
                    // restart. For example, a failed task with id 7 switches the menu to RESTART.
                    menuState = if (success || task.bulkDownloadId == -1L) MenuState.DISABLED else MenuState.RESTART
                    this@BulkDownloadProgressActivity.invalidateOptionsMenu()
                    if (success) {
                        bulkDownloadProgressView.release()
                        bulkDownloadProgressView.invalidate()
                        val nextAct = Intent(this@BulkDownloadProgressActivity, CachedMapsListActivity::class.java)
                        // Lets the maps list preselect the download that just finished; tasks with
                        // id -1 send no extra.
                        if (task.bulkDownloadId != -1L) nextAct.putExtra("selected_blkDlId", task.bulkDownloadId)
                        startActivity(nextAct)
                        finish()
                    } else {
                        (dfProgress.valueView as CircularValueView).also {
                            // Shows the share of tiles handled. For example, 300 processed plus
                            // 100 skipped of 800 gives 50.0.
                            it.currentProgress =
                                1.0 * (task.processedCount + task.skippedCount) / task.totalCount * 100f
                            it.invalidate()
                        }
                    }
                }

                // Runs before the posted block above. It stops further tile callbacks from
                // reaching this activity once the task has finished.
                task.listener = null
            }
        }

        private fun updateUI(
            bytesTransferred: Long,
            contentLength: Long,
            updateProgressCircle: Boolean
        ) {
            ErrorLog.logLifecycleForNonActivity("BDPF#updateUI $bytesTransferred / $contentLength")
            rootView.post {
                bulkDownloadProgressView.invalidate()

                // Percentage of the current transfer: 512 of 2048 bytes gives 25.0.
                val progress = 1.0 * bytesTransferred / contentLength * 100f

                if (updateProgressCircle) {
                    (dfProgress.valueView as CircularValueView).also {
                        it.currentProgress = progress
                        it.invalidate()
                    }
                }

                // Tile and byte statistics are refreshed only once a task has been accepted;
                // before that only the circle moves.
                currentTask?.also { task ->
                    if (task.estimatedRemainingMillis < 0L) {
                        (dfTimeRemain.valueView as AdjustingTextView).text =
                            getString(ResStrings.notAvailable)
                    } else {
                        dfTimeRemain.value =
                            UnitFormatter.formatDuration(task.estimatedRemainingMillis, units)
                    }

                    (dfTilesCount.valueView as AdjustingTextView).text =
                        "${decimalFormat.format(task.processedCount + task.skippedCount)}\n${
                            decimalFormat.format(
                                task.totalCount
                            )
                        }"
                    (clTilesLoad.valueView as AdjustingTextView).text = task.processedCount.toString()
                    (clTilesExisting.valueView as AdjustingTextView).text =
                        task.skippedCount.toString()
                    (clTilesFailed.valueView as AdjustingTextView).text = task.downloadedCount.toString()

                    clBytesLoad.value = UnitFormatter.formatFileSize(task.bytesWritten, units)
                    // Free space is measured on the storage root captured in onCreate, so
                    // cacheRoot must be set before any progress event.
                    clFreeSpace.value = UnitFormatter.formatFileSize(FileUtils.getAvailableSpace(cacheRoot), units)
                    clNetSpeed.value = UnitFormatter.formatDataRate(task.speed, units)

                    if (showDetails) {
                        tvDetails.text =
                            "${task.getDescription(this@BulkDownloadProgressActivity)} (${task.zoomLevel} - ${task.maxZoom})"
                        showDetails = false
                    }

                    // Once the task is waiting to stop, the menu is disabled so the user cannot
                    // cancel or restart it again.
                    if (task.state == LongRunningTask.TaskState.AwaitingTermination && lastState != task.state) {
                        tvDetails.setText(ResStrings.awaitingTermination)
                        menuState = MenuState.DISABLED
                        this@BulkDownloadProgressActivity.invalidateOptionsMenu()
                        lastState = task.state
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh task from a stored description, or returns null when the view model has no
     * layer. Types "track" and "route" download tiles along a path with a radius taken from the
     * preferences. Any other type downloads a bounding box, so it relies on bbox being non-null.
     */
    private fun createTask(cachedMapInfo: BulkDownloadInfo): CacheMapLongRunningTask? {
        val layer = viewModel.layer ?: return null

        return if (cachedMapInfo.type == "track" || cachedMapInfo.type == "route") {
            CacheMapAlongTrackTask(
                this@BulkDownloadProgressActivity,
                if (cachedMapInfo.type == "track") TrackType.Track else TrackType.Route,
                layer,
                cachedMapInfo.fromZoom,
                cachedMapInfo.toZoom,
                cachedMapInfo.baseScale,
                cachedMapInfo.itemId,
                cachedMapInfo.id,
                getAlongPathRadius()
            )
        } else {
            BulkDownloadTask(
                this,
                layer,
                cachedMapInfo.bbox!!, // we KNOW box exists here
                cachedMapInfo.fromZoom,
                cachedMapInfo.toZoom,
                cachedMapInfo.baseScale,
                cachedMapInfo.id
            )
        }
    }

    /**
     * The radius is stored as a string preference. "3" gives 3, a missing value gives 1, and a
     * non-numeric value throws, is logged and also gives 1.
     */
    private fun getAlongPathRadius(): Int {
        return try {
            val sp = PreferenceManager.getDefaultSharedPreferences(this)
            sp.getString("list_cache_along_path_radius", "1")?.toInt() ?: 1
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
            1
        }
    }

    /**
     * Returns false for null or for any task that is not a CacheMapLongRunningTask. Otherwise it
     * registers this activity as the tile listener and replays the task's last planned bounds, so
     * the progress view can draw a task that was already running. The title and menu are updated
     * on the UI thread only while the activity is still alive.
     */
    private fun acceptTask(task: LongRunningTask?): Boolean {
        if (task != null && task is CacheMapLongRunningTask) {
            task.listener = this
            task.lastBounds?.also {
                bulkDownloadProgressView.onBoundsPlanned(it.zoom, it.minX, it.minY, it.maxX, it.maxY)
            }
            currentTask = task
            rootView.post {
                if (DeviceUtils.isActivityAlive(this)) {
                    tvDetails.setText(ResStrings.taskRunning)
                    title = currentTask?.getDescription(this)
                    menuState = MenuState.STOP
                    invalidateOptionsMenu()
                }
            }
            return true
        }
        return false
    }

    /**
     * Order of preference: a new task from mapInfo, then from fallbackMapInfo, then the
     * controller's running task. If none of these exists, the screen shows a toast and closes.
     */
    override fun onServiceReady() {
        val task = if (mapInfo != null) {
            createTask(mapInfo!!)
        } else if (fallbackMapInfo != null) {
            createTask(fallbackMapInfo!!)
        } else {
            null
        }

        // A newly built task gets no listener here. It is attached later, when the controller
        // reports it through onTaskUpdate.
        if (task != null) downloadManager?.submitIfReady(task)
        else if (!acceptTask(downloadManager?.runningTask)) {
            Toast.makeText(this, ResourceIdBlockE.noDownloadTask, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onTileSaved(tx: Long, ty: Long, tz: Int, tfPath: String?) {
        bulkDownloadProgressView.onTileSaved(tx, ty, tz, tfPath)
    }

    override fun onBoundsPlanned(
        zoom: Int,
        minTx: Long, minTy: Long,
        maxTx: Long, maxTy: Long
    ) {
        bulkDownloadProgressView.onBoundsPlanned(zoom, minTx, minTy, maxTx, maxTy)
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
        /* currently not used */
    }

    override fun onDialogCancelled(actionCode: Int) {
        /* currently not used */
    }

    /**
     * The views must be bound before the controller is created in the intent callback, because
     * downloadListener writes to them as soon as events arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cacheRoot = AppUtils.getRootStorageDir(this)

        setContentView(ResourceIdBlockA.activityBulkDownloadProgress)

        rootView = findViewById(android.R.id.content)
        // Insets are applied only on devices where EdgeToEdge2 reports support; otherwise the
        // default window layout is kept.
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(rootView)
            enableEdgeToEdge()
        }

        bulkDownloadProgressView = findViewById(ResourceIds.bulkDownloadProgressView)

        tvDetails = findViewById(ResourceIds.tvDetails)
        dfProgress = findViewById<CCirculaProgressView>(ResourceIds.dfProgress).also {
            it.unitView?.text = "%"
            (it.valueView as CircularValueView).also { view ->
                view.setColorRemain(ContextCompat.getColor(this, ColorRes.progressRemain))
            }
        }
        dfTimeRemain = findViewById<CLabel>(ResourceIds.dfTimeRemain).also {
            (it.valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
            it.unitView?.text = ""
        }

        dfTilesCount = findViewById<MultilineCLabel>(ResourceIds.dfTilesCount).also {
            (it.valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }
        clTilesLoad = findViewById<CLabel>(ResourceIds.clTilesLoad).also {
            (it.valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }
        clTilesExisting = findViewById<CLabel>(ResourceIds.clTilesExisting).also {
            (it.valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }
        clTilesFailed = findViewById<CLabel>(ResourceIds.clTilesFailed).also {
            (it.valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }

        clBytesLoad = findViewById<CLabel>(ResourceIds.clBytesLoad).also {
            (it.valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }

        clFreeSpace = findViewById<CLabel>(ResourceIds.clFreeSpace).also {
            (it.valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }

        clNetSpeed = findViewById<CLabel>(ResourceIds.clNetSpeed).also {
            (it.valueView as AdjustingTextView).typeface = Typeface.DEFAULT_BOLD
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The screen stays on during a download unless the user turned the preference off; it
        // defaults to on.
        if (prefs.getBoolean("cb_keep_display_active", true)) {
            rootView.keepScreenOn = true
        }

        val intent = this.intent
        // The controller is created only after both descriptions are stored, so onServiceReady can
        // read them.
        viewModel.handleIntent(this, intent) { info, fallback ->
            mapInfo = info
            fallbackMapInfo = fallback

            downloadManager = LongRunningTaskController(this, downloadListener, this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the id matched in onPrepareOptionsMenu and onOptionsItemSelected.
        menu.add(0, 1, 0, ResourceIdBlockE.cancel).setIcon(DrawableIds.icMenuDefault)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    /**
     * Detaches the listener and unbinds the controller so the task keeps running without calling
     * into a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentTask?.listener = null
        downloadManager?.unbind()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (downloadManager?.isServiceReady() != true) {
                    ConfirmDialog().apply {
                        arguments = Bundle().apply {
                            putString("msg", this@BulkDownloadProgressActivity.getString(ResStrings.taskRunning))
                            putString("bt.pos.txt", this@BulkDownloadProgressActivity.getString(ResourceIdBlockE.close))
                            putString("bt.neg.txt", this@BulkDownloadProgressActivity.getString(ResourceIdBlockE.cancel))
                            // The action code is passed unchanged to the dialog; the button
                            // callbacks below do not read it.
                            putInt("action", 45654)
                        }
                    }.also {
                        DialogHelper.show(this, it)
                    }
                } else {
                    finish()
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * STOP cancels the controller's running task. RESTART re-executes currentTask and hands it
     * back to the controller. If runTask returns -1, the menu stays in RESTART; without a
     * controller, the menu is disabled anyway.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) {
            when (menuState) {
                MenuState.STOP -> {
                    downloadManager?.runningTask?.apply {
                        cancel()
                        menuState = MenuState.DISABLED
                        invalidateOptionsMenu()
                    }
                }
                MenuState.RESTART -> {
                    currentTask?.also { task ->
                        task.execute()

                        downloadManager?.also { downloadManager ->
                            val fm = supportFragmentManager
                            if (downloadManager.runTask(this, fm, task) != -1) {
                                menuState = MenuState.DISABLED
                                invalidateOptionsMenu()
                            }
                        } ?: run {
                            menuState = MenuState.DISABLED
                            invalidateOptionsMenu()
                        }
                    }
                }
                MenuState.DISABLED -> {}
            }
            return true
        }
        return false
    }

    /**
     * Sets the icon and title of the single item from menuState; only the DISABLED branch changes
     * isEnabled.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(1)
        when (menuState) {
            MenuState.STOP -> {
                item.setIcon(DrawableIds.icStop)
                item.setTitle(ResourceIdBlockE.cancel)
            }
            MenuState.RESTART -> {
                item.setIcon(DrawableIds.icRestart)
                item.setTitle(ResourceIdBlockE.restart)
            }
            MenuState.DISABLED -> {
                item.setIcon(DrawableIds.icDisabled)
                item.isEnabled = false
            }
        }

        return true
    }

    override fun onTileProgress(tx: Long, ty: Long, tz: Int) {
        bulkDownloadProgressView.onTileProgress(tx, ty, tz)
    }

    override fun onTileDone(tx: Long, ty: Long, tz: Int) {
        bulkDownloadProgressView.onTileDone(tx, ty, tz)
    }

    override fun onPositiveButtonClicked(
        actionCode: Int,
        returnData: Intent?
    ) {
        // Closes the screen and leaves the task running.
        finish()
    }

    override fun onNegativeButtonClicked(
        actionCode: Int,
        returnData: Intent?
    ) {
        // Cancels the running task, if any, before closing the screen.
        downloadManager?.runningTask?.apply {
            this.cancel()
        }
        finish()
    }

    private enum class MenuState {
        STOP,
        RESTART,
        DISABLED
    }
}
