/*
 * Lists the saved bulk map downloads ("cached maps") as cards and drives the actions on them
 * through a contextual action bar. onResume creates a fresh LongRunningTaskController and reloads
 * the list from BulkDownloadStore on a background coroutine; onPause unbinds the controller and
 * detaches the store listener. Selecting a card routes through onSelectionChanged into
 * updateActionMode, whose ActionCallback opens details, coverage, map view, rename, resume or
 * delete. Delete runs as a chain of dialogs whose action codes come back through onConfirmResult
 * and onPositiveButtonClicked. Long-running tasks show a non-cancelable progress fragment tagged
 * "pgr_frg", and the list is disabled until taskListener reports them finished.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.BulkDownloadStore.BulkDownloadInfo
import app.bulkdownload.LayerDatabase
import app.bulkdownload.LayerRepository
import app.thumbs.ThumbnailCache
import app.thumbs.ThumbRenderer
import dialogs.ConfirmCheckboxDialog
import app.ui.ConfirmDialog
import app.ui.NameInputDialog
import app.util.DateFormatter
import app.util.DeviceUtils
import app.util.DialogHelper
import app.util.DownloadNotification
import app.util.ErrorLog
import app.util.ErrorTextResolver
import app.util.FileLoader
import app.util.FileUtils
import app.util.HtmlText
import app.util.UnitFormatter
import com.miberen.mapapp.lrt.BlockCleanupTask
import com.miberen.mapapp.lrt.BulkDownloadTask
import com.miberen.mapapp.lrt.DeleteBulkDownloadTask
import com.miberen.mapapp.lrt.FakeTask
import com.miberen.mapapp.lrt.LongRunningTask
import com.miberen.mapapp.lrt.LongRunningTaskController
import com.miberen.mapapp.lrt.LongRunningTaskProgressDialogFragment
import com.miberen.mapapp.lrt.MapOverlay
import com.miberen.mapapp.ui.CheckableHolder
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.R
import geo.BoundingBox
import geo.GeoPoint
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.text.DecimalFormat
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CachedMapsListActivity : BaseLayoutActivity(), LongRunningTaskProgressDialogFragment.LongRunningTaskProgressDialogButtonHandler,
    SelectionAdapter.SelectionListener<BulkDownloadInfo>,
    ConfirmDialog.ConfigDialogListener, ConfirmCheckboxDialog.ConfirmListener, NameInputDialog.NameInputListener,
    RouteChangeListener, LongRunningTaskController.ReadyListener {

    /**
     * Bound once in onCreate; only onCreate reads it.
     */
    private lateinit var rootLayout: RelativeLayout
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * Rebuilt in every onResume and unbound in onPause, so it is only usable while the activity is
     * resumed.
     */
    private lateinit var longTaskHelper: LongRunningTaskController

    private var adapter: CachedMapsAdapter? = null
    private var listEnabled = true

    /**
     * Id of a download to preselect after the next load, or -1 for none. loadCachedMaps consumes
     * it once and resets it to -1, so later reloads do not reselect it.
     */
    private var selectedBlkId: Long = -1L
    private lateinit var bulkMan: BulkDownloadStore
    private lateinit var layerMan: LayerDatabase

    /**
     * Latest selection reported by the adapter. onSaveInstanceState stores only its first id,
     * which fits the single-selection mode the adapter is given.
     */
    private var checkedIds: Set<Long> = HashSet()
    private var thumbSize: Int = 0

    /**
     * Both fields are null together whenever no contextual action bar is showing; finishActionMode
     * and onDestroyActionMode clear them as a pair.
     */
    private var actionMode: ActionMode? = null
    private var actionCallback: ActionCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is switched on before super.onCreate, and insets are applied only after
        // setContentView, because the content view has to exist before insets can be applied to
        // it.
        val isEdgeToEdgeSupported = EdgeToEdge2.isEdgeToEdgeSupported()
        if (isEdgeToEdgeSupported) {
            enableEdgeToEdge()
        }

        super.onCreate(savedInstanceState)

        // The intent extra sets the default. A saved state always overrides it, and if that state
        // lacks the key the preselection is cleared to -1 rather than falling back to the extra.
        selectedBlkId = intent.extras?.getLong("selected_blkDlId", -1L) ?: -1L
        if (savedInstanceState != null) {
            selectedBlkId = if (savedInstanceState.containsKey("selected_blkDlId")) {
                savedInstanceState.getLong("selected_blkDlId")
            } else {
                -1L
            }
        }

        bulkMan = BulkDownloadStore.getInstance(this)
        layerMan = LayerDatabase.getInstance(applicationContext)

        setContentView(R.layout.blk_list)
        if (isEdgeToEdgeSupported) {
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdge2.applyInsets(rootView)
        }

        thumbSize = resources.getDimensionPixelSize(R.dimen.thumb_size)

        rootLayout = findViewById(R.id.cached_maps_root)

        viewSwitcher = findViewById(R.id.cached_maps_view_switcher)
        recyclerView = findViewById<RecyclerView>(android.R.id.list).apply {
            // The span count comes from a resource boolean, so configurations that set two_columns
            // get a two-column grid and all others get a single column.
            layoutManager = GridLayoutManager(
                this@CachedMapsListActivity,
                if (this@CachedMapsListActivity.resources.getBoolean(R.bool.two_columns)) 2 else 1
            )
        }
        tvEmpty = findViewById<TextView>(android.R.id.empty).apply {
            setText(R.string.no_cached_maps)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Returning false keeps the options menu from being shown.
        return false
    }

    // The items handled here are not added by onCreateOptionsMenu.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            2 -> {
                // Ids 1 and 2 only differ in the FakeTask arguments; both go through runTask,
                // which handles the progress UI through the task listener.
                longTaskHelper.runTask(this, supportFragmentManager, FakeTask(this, 1, 1, 250))
                true
            }

            1 -> {
                longTaskHelper.runTask(this, supportFragmentManager, FakeTask(this))
                true
            }

            3 -> {
                val layerId = PreferenceManager.getDefaultSharedPreferences(this)
                    .getLong("map.layer.id", -1L)
                // A null layer for the stored preference id skips the whole branch silently,
                // although the item still counts as handled.
                layerMan.getTiledMapLayer(this, LayerRepository.LayerId(layerId))?.also { tc ->
                    val bbox = BoundingBox(51.0, 7.0, 50.0, 6.0)
                    val task = BulkDownloadTask(this, tc, bbox, 2, 16, 1f, -1L)
                    // submitIfReady returns false when the controller cannot accept the task yet,
                    // so progress is shown here directly, and a toast is shown if the task was not
                    // accepted.
                    if (longTaskHelper.submitIfReady(task)) {
                        showTaskProgress(task)
                    } else {
                        Toast.makeText(this, R.string.task_not_started, Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }

            4 -> {
                // A failed copy is only logged; the menu item still reports itself as handled.
                try {
                    val src = this.getDatabasePath("bulkdownloads.db")
                    val dest = File("/mnt/shared/genymotion_shared", src.name)
                    FileUtils.copyFile(src, dest)
                } catch (e: IOException) {
                    ErrorLog.logError(e)
                }
                true
            }

            5 -> {
                // listFiles returns null when the directory does not exist or cannot be read; in
                // that case nothing is deleted and no toast appears. The toast count is the number
                // of matched files, not the number actually deleted.
                val list = FileLoader.getThumbDir(this).listFiles(FileFilter { isThumbFile(it) })
                if (list != null) {
                    list.forEach { it.delete() }
                    Toast.makeText(this, "${list.size} thumbs deleted", Toast.LENGTH_SHORT).show()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Detaching the store listener here means that changes made while paused are not
        // delivered; onResume reattaches it and reloads the list to catch up.
        bulkMan.eventListener = null
        longTaskHelper.unbind()
    }

    override fun onResume() {
        super.onResume()

        bulkMan.eventListener = this

        // A new controller is created on every resume. The activity is also its ReadyListener, so
        // onServiceReady fires once the controller can report a running task.
        longTaskHelper = LongRunningTaskController(this, taskListener, this)

        loadCachedMaps()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the first checked id survives a restart; onCreate reads it back into selectedBlkId.
        if (checkedIds.isNotEmpty()) {
            outState.putLong("selected_blkDlId", checkedIds.first())
        }
    }

    override fun onServiceReady() {
        // Reattaches to a task that was still running while the activity was away. The dialog is
        // shown via post so that it happens on the UI thread, after the current frame.
        val task = longTaskHelper.runningTask ?: return
        if (longRunningTaskIds.contains(task.taskId)) {
            viewSwitcher.post {
                showTaskProgress(task)
            }
        }
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            // Action code 2 is the overlap warning built in onConfirmResult. Its returnData
            // carries the download id and, optionally, the overlapping ids, which are passed on to
            // the delete task.
            2 -> {
                if (returnData != null && returnData.hasExtra("com.miberen.mapapp.blkDlId")) {
                    val blkId = returnData.getLongExtra("com.miberen.mapapp.blkDlId", -1L)
                    if (blkId != -1L) {
                        val intersectingIds = if (returnData.hasExtra("com.miberen.mapapp.intersectingIDs")) {
                            returnData.getLongArrayExtra("com.miberen.mapapp.intersectingIDs")
                        } else {
                            null
                        }
                        startIntersectingTask(blkId, intersectingIds)
                    }
                }
            }

            // Action code 4 is the same code that the resume action passes to
            // DownloadNotification.checkPermission. The download is looked up again by the "_id"
            // extra before the progress screen is opened.
            4 -> {
                val bulkDlItemId = returnData?.getLongExtra("_id", -1L) ?: -1L
                if (bulkDlItemId != -1L) {
                    bulkMan.getById(bulkDlItemId)?.also { bulkDlItem ->
                        startBulkDownloadProgress(bulkDlItem)
                    }
                }
            }
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {}

    /**
     * Opens BulkDownloadProgressActivity, which is asked to restart the given download by id.
     * Nothing starts if the activity is already finishing or the download's map layer cannot be
     * resolved. Any exception is logged and shown as a toast instead of propagating.
     */
    private fun startBulkDownloadProgress(blkInfo: BulkDownloadStore.BulkDownloadInfo) {
        try {
            if (!DeviceUtils.isActivityAlive(this)) return

            val store = BulkDownloadStore.getInstance(this)
            val tc = store.getMapLayer(this, blkInfo)
            if (tc == null) {
                Toast.makeText(this, "tcInfo is null!", Toast.LENGTH_SHORT).show()
                return
            }

            Intent(this, BulkDownloadProgressActivity::class.java).apply {
                this.putExtra("toRestart_blDlInfoId", blkInfo.id)
            }.also {
                startActivity(it)
            }
        } catch (e: Exception) {
            ErrorLog.logError(e)
            showError(e)
        }
    }

    private fun clearProgressFragment() {
        // Looks the fragment up by the same tag that showTaskProgress uses. The list is re-enabled
        // even when no fragment is found.
        supportFragmentManager.findFragmentByTag("pgr_frg")?.also {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        setListEnabled(true)
    }

    private fun showsActionButton(task: LongRunningTask): Boolean {
        // Only these two task ids get the "details" button in the progress dialog; onActionButton
        // handles the tap.
        return task.taskId == BulkDownloadTask.getTag() || task.taskId == "com.miberen.mapapp.lrt.CacheMapAlongTrackOrRouteLongRunningTask2"
    }

    private fun showTaskProgress(task: LongRunningTask) {
        // The dialog cannot be dismissed by the user; it stays until clearProgressFragment removes
        // it when taskListener reports the task finished.
        LongRunningTaskProgressDialogFragment().apply {
            isCancelable = false
            val args = Bundle()
            args.putString("task.id", task.taskId)
            args.putString("task.title", task.getDescription(this@CachedMapsListActivity))
            args.putString("task.msg", task.label)
            if (showsActionButton(task)) {
                args.putBoolean("action_bt_vis", true)
                args.putString("action_bt_txt", this@CachedMapsListActivity.getString(R.string.details))
            } else {
                args.putBoolean("action_bt_vis", false)
            }
            args.putBoolean("task.intermediate", false)
            this.arguments = args
        }.also {
            it.show(supportFragmentManager, "pgr_frg")
        }
        setListEnabled(false)
    }

    /**
     * The store is queried on the IO dispatcher, and the views are updated back on Main. The scope
     * is not tied to the activity, so the isActivityAlive check is what stops a late result from
     * touching views of a destroyed activity.
     */
    private fun loadCachedMaps() {
        CoroutineScope(Dispatchers.Main).launch {
            val dataList = withContext(Dispatchers.IO) {
                bulkMan.query()
            }
            if (DeviceUtils.isActivityAlive(this@CachedMapsListActivity)) {
                // Switches to the second child of the switcher whether or not any rows came back.
                viewSwitcher.displayedChild = 1

                // A null or empty result shows the empty text. A new adapter is built on every
                // non-empty load, so the selection state lives in that fresh adapter.
                if (dataList?.isNotEmpty() == true) {
                    adapter = CachedMapsAdapter(this@CachedMapsListActivity, dataList, this@CachedMapsListActivity).apply {
                        this.selectionMode = SelectionAdapter.SelectionMode.SingleClickSelect
                        this.allowMultiple = false
                        recyclerView.adapter = this
                        tvEmpty.visibility = View.GONE

                        // Restores the saved or requested selection by adding it to the adapter
                        // and calling onSelectionChanged by hand, which also opens the action bar
                        // for it.
                        if (selectedBlkId != -1L) {
                            selectedIds.add(selectedBlkId)
                            onSelectionChanged(hashSetOf(selectedBlkId), null)
                            selectedBlkId = -1L
                        }
                    }
                } else {
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun setListEnabled(enabled: Boolean) {
        listEnabled = enabled
        recyclerView.isEnabled = enabled
    }

    private fun showError(e: Exception) {
        Toast.makeText(this, ErrorTextResolver.getMessage(e), Toast.LENGTH_LONG).show()
    }

    override fun onItemsDeleted(type: RouteChangeListener.ItemType, ids: LongArray) {
        when (type) {
            RouteChangeListener.ItemType.BLK_DOWNLOAD -> {
                // Removal is posted to the RecyclerView so that it runs on the UI thread,
                // whichever thread the store notifies from. Only BLK_DOWNLOAD events are acted on.
                recyclerView.post { adapter?.removeItems(ids.toTypedArray()) }
            }

            else -> {}
        }
    }

    override fun onItemsChanged(type: RouteChangeListener.ItemType, ids: LongArray) {
        when (type) {
            RouteChangeListener.ItemType.BLK_DOWNLOAD -> {
                // A change reloads the whole list from the store instead of updating single rows.
                loadCachedMaps()
            }

            else -> {}
        }
    }

    /**
     * Silently does nothing if the activity is finishing or the id no longer resolves. A null
     * intersectingIDs means that no overlapping downloads were found.
     */
    private fun startIntersectingTask(blkId: Long, intersectingIDs: LongArray?) {
        if (!DeviceUtils.isActivityAlive(this)) return

        val blkInfo = bulkMan.getById(blkId) ?: return

        val deleteTask = DeleteBulkDownloadTask(this, blkInfo, intersectingIDs)
        longTaskHelper.runTask(this, supportFragmentManager, deleteTask)
    }

    /**
     * Action code 1 is the delete confirmation built in ActionCallback. With the checkbox set and
     * files on disk, overlaps are looked up first: if there are overlaps, another confirmation
     * with action code 2 is shown; if there are none, the delete task starts at once. In both of
     * those cases the method returns before bulkMan.delete. Reaching bulkMan.delete means the
     * checkbox was cleared or there were no downloaded files.
     */
    override fun onConfirmResult(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?) {
        if (actionCode == 1) {
            passthroughBundle?.also { pb ->
                if (pb.containsKey("com.miberen.mapapp.blkDlId")) {
                    val blkId = pb.getLong("com.miberen.mapapp.blkDlId", -1L)
                    if (blkId != -1L) {
                        if (checkBoxState) {
                            if (bulkMan.hasDownloadedFiles(blkId)) {
                                try {
                                    val intersections = bulkMan.findOverlappingIds(blkId)

                                    if (intersections != null && intersections.isNotEmpty()) {
                                        val dlg = ConfirmDialog()
                                        val args = Bundle()
                                        args.putString("title", getString(R.string.delete))
                                        args.putString("msg", getString(R.string.msg_intersecting_cached_maps))
                                        args.putString("bt.pos.txt", getString(R.string.proceed))
                                        val returnData = Intent().apply {
                                            putExtra("com.miberen.mapapp.blkDlId", blkId)
                                            putExtra("com.miberen.mapapp.intersectingIDs", intersections)
                                        }
                                        args.putParcelable("returnData", returnData)
                                        args.putInt("action", 2)
                                        dlg.arguments = args

                                        // ask how to handle the overlapping cached maps
                                        DialogHelper.showDialog(supportFragmentManager, dlg, true)

                                        return
                                    } else {
                                        // no overlapping cached maps
                                        startIntersectingTask(blkId, null)
                                        return
                                    }
                                } catch (e: Exception) {
                                    // If the overlap lookup throws, an error dialog with only a
                                    // positive button is shown and nothing is deleted.
                                    val dialog = ConfirmDialog()
                                    val args = Bundle()
                                    args.putString("title", getString(R.string.error))
                                    args.putString("msg", ErrorTextResolver.getMessage(e))
                                    args.putBoolean("bt.neg.visible", false)
                                    dialog.arguments = args
                                    DialogHelper.showDialog(supportFragmentManager, dialog, true)
                                    return
                                }
                            }
                        }
                        bulkMan.delete(blkId)
                    }
                }
            }
        }

    }

    private fun isThumbFile(file: File?): Boolean {
        // A null file or name counts as not a thumbnail.
        return file?.name?.let {
            it.startsWith("thumb_map_")
        } ?: false
    }

    /**
     * Holds the views of one card. Its onCheckedChanged copies the checked state onto the selected
     * state of all ten text views; thumbView is left out.
     */
    private class CachedMapItemViewHolder(itemView: View) : CheckableHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.cached_map_item_name)
        val dateView: TextView = itemView.findViewById(R.id.cached_map_item_date)
        val descriptionView: TextView = itemView.findViewById(R.id.cached_map_item_descr)
        val layerLabelView: TextView = itemView.findViewById(R.id.cached_map_item_layer_label)
        val percentView: TextView = itemView.findViewById(R.id.cached_map_item_percent)
        val thumbView: SelectableImageView = itemView.findViewById(R.id.cached_map_item_thumb)
        val detailView: TextView = itemView.findViewById(R.id.cached_map_item_details)
        val typeView: TextView = itemView.findViewById(R.id.cached_map_item_type_label)
        val sizeView: TextView = itemView.findViewById(R.id.cached_map_item_size)
        val statusView: TextView = itemView.findViewById(R.id.cached_map_item_status)
        val tileCountView: TextView = itemView.findViewById(R.id.cached_map_item_tilecount)

        override fun onCheckedChanged(checked: Boolean) {
            dateView.isSelected = checked
            nameView.isSelected = checked
            descriptionView.isSelected = checked
            layerLabelView.isSelected = checked
            percentView.isSelected = checked
            statusView.isSelected = checked
            tileCountView.isSelected = checked
            sizeView.isSelected = checked
            detailView.isSelected = checked
            typeView.isSelected = checked
        }
    }

    private class CachedMapsAdapter(
        ctx: Context,
        cachedMapItems: List<BulkDownloadInfo>,
        selectionListener: SelectionAdapter.SelectionListener<BulkDownloadInfo>
    ) :
        SelectionAdapter<BulkDownloadInfo, CachedMapItemViewHolder>(ctx, cachedMapItems, selectionListener) {

        /**
         * The percent pattern multiplies by 100, so 0.755 prints as "75.5%" and 1.0 as "100%".
         */
        private val percentFormat = DecimalFormat("###.#%")

        private val bulkManager: BulkDownloadStore
        private val thumbLoader: ThumbnailCache

        private val thumbSize = ctx.resources.getDimensionPixelSize(R.dimen.thumb_size)
        /**
         * Caches the computed center point per download id so that it is not recomputed on every
         * bind.
         */
        private val bboxCache = HashMap<Long, GeoPoint>()

        init {
            bulkManager = BulkDownloadStore.getInstance(ctx)
            // The loader calls back once thumbnails finish loading asynchronously. An index of -1
            // refreshes every row; otherwise only that row is refreshed. Nothing is refreshed if
            // nothing was loaded.
            thumbLoader = ThumbnailCache(ctx) { anythingLoaded: Boolean, itemIndex: Int ->
                if (anythingLoaded) {
                    if (itemIndex != -1) {
                        notifyItemChanged(itemIndex)
                    } else {
                        notifyDataSetChanged()
                    }
                }
                Unit
            }
        }

        private fun getTypeLabel(context: Context, typeName: String?): String? {
            // Unknown or null type names yield null, which setTextOrHide turns into a hidden
            // label.
            return typeName?.let { itemType ->
                when (itemType) {
                    "bbox" -> context.getString(R.string.bbox)
                    "track" -> context.getString(R.string.track)
                    "route" -> context.getString(R.string.route)
                    else -> null
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): CachedMapItemViewHolder {
            val view = inflater.inflate(R.layout.list_item_blk_download, parent, false)
            return CachedMapItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: CachedMapItemViewHolder, i: Int) {
            val item = items[i]
            holder.dateView.text = DateFormatter.formatMillis(item.timestamp)
            holder.nameView.text = item.name
            holder.descriptionView.text = item.layerName
            holder.detailView.text = "${context.getString(R.string.zoom_levels)}: ${item.fromZoom}  - ${item.toZoom}"
            holder.sizeView.text = UnitFormatter.formatByteCount(context, max(0L, item.sizeBytes))

            // Tiles already present count as done alongside newly downloaded ones, and a negative
            // sum is clamped to 0. For example, 120 downloaded plus 30 existing out of 200 overall
            // gives 150 tiles, 0.75 and "75%". The ratio is capped at 1.0, which also covers a
            // zero filesOverall, since the division then gives Infinity.
            val filesDownloaded = max(0, (item.filesDownloaded + item.filesExisting).toInt())
            holder.tileCountView.text = context.resources.getQuantityString(R.plurals.tiles, filesDownloaded, filesDownloaded)
            val percentDownloaded = if (filesDownloaded > 0) filesDownloaded.toDouble() / item.filesOverall else 0.0
            holder.percentView.text = percentFormat.format(min(1.0, percentDownloaded))
            HtmlText.setTextOrHide(holder.statusView, item.description)
            HtmlText.setTextOrHide(holder.typeView, getTypeLabel(context, item.type))
            // With no resolvable layer the overlay label is hidden and no thumbnail is requested,
            // so the thumb view keeps whatever it showed before.
            val tc = bulkManager.getMapLayer(context, item)
            if (tc != null) {
                HtmlText.setTextOrHide(holder.layerLabelView, if (tc.isTiledOverlay) context.getString(R.string.overlay) else null)
                when (item.type) {
                    "route" -> {
                        // Route thumbnails are keyed by a file name built from the download id.
                        val filename = "cached_routemap_${item.id}"
                        // A null return means the bitmap is still loading; the loader's callback
                        // later refreshes row i.
                        val thumbBmp =
                            thumbLoader.getBitmapByName(context, filename, item.itemId, holder.thumbView.getImageView(), i, ThumbRenderer.IconShape.Circular, thumbSize)
                        if (thumbBmp != null) holder.thumbView.setImageBitmap(thumbBmp)
                    }

                    "bbox" -> {
                        // Box downloads render a map thumbnail around the box center at the
                        // download's lowest zoom level. Any other type, such as "track", gets no
                        // thumbnail from this block.
                        val bbox = getBoundingBox(item)
                        if (bbox != null) {
                            thumbLoader.getMapBitmap(
                                context,
                                tc,
                                bbox,
                                item.fromZoom,
                                holder.thumbView.getImageView(),
                                i,
                                ThumbRenderer.IconShape.Circular,
                                thumbSize,
                            )?.apply {
                                holder.thumbView.setImageBitmap(this)
                            }
                        }
                    }
                }
            } else {
                holder.layerLabelView.visibility = View.GONE
            }
            // Hands the item id and position to the base adapter after the row's content has been
            // set.
            bindViewHolder(holder, item.id, i, holder.thumbView)
        }

        /**
         * Despite its name, this returns the center point of the download's box, not the box
         * itself. Null boxes are not cached, so they are checked again on each bind.
         */
        private fun getBoundingBox(info: BulkDownloadInfo): GeoPoint? {
            return info.id.let { bulkDlId ->
                if (bboxCache.containsKey(bulkDlId)) {
                    bboxCache[bulkDlId]!!
                } else {
                    info.bbox?.let {
                        val gp = it.getCenter()
                        bboxCache[bulkDlId] = gp
                        gp
                    }
                }
            }
        }

    }

    companion object {

        /**
         * The task ids this screen reacts to. Start, finish and service-ready events for any other
         * task are ignored.
         */
        private val longRunningTaskIds = listOf(
            BulkDownloadTask.getTag(),
            "com.miberen.mapapp.lrt.CacheMapAlongTrackOrRouteLongRunningTask2",
            "com.miberen.mapapp.lrt.DeleteBulkdownloadTask",
            "com.miberen.mapapp.lrt.FakeTask"
        )
    }

    /**
     * The controller reports task events here. Dialog changes are posted to viewSwitcher so that
     * they run on the UI thread.
     */
    private val taskListener = object : MapOverlay.DrawTarget() {

        override fun onTaskStarted(task: LongRunningTask) {
            if (longRunningTaskIds.contains(task.taskId)) {
                viewSwitcher.post {
                    showTaskProgress(task)
                }
            }
        }

        override fun onTaskProgress(taskId: String, current: Long, max: Long, msg: CharSequence?) {
        }

        override fun onTaskFinished(taskId: String, msg: String, success: Boolean) {
            if (!longRunningTaskIds.contains(taskId)) return

            // The list is reloaded on every finish of a listed task, whether or not it succeeded,
            // so deleted or updated downloads show up.
            loadCachedMaps()
            viewSwitcher.post {
                clearProgressFragment()
                Toast.makeText(this@CachedMapsListActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Serves the contextual action bar for the current selection. itemIds starts as a snapshot of
     * checkedIds, and updateActionMode replaces it on every selection change.
     */
    inner class ActionCallback : ActionMode.Callback {
        var itemIds: LongArray = checkedIds.toLongArray()

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, 5, 0, R.string.show_on_map)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 2, 0, R.string.coverage)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 6, 0, R.string.details)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 1, 0, R.string.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 4, 0, R.string.resume)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 3, 0, R.string.rename)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Every action works on the first selected id only.
            if (itemIds.isEmpty()) return false

            return when (item.itemId) {
                6 -> {
                    Intent(this@CachedMapsListActivity, CachedMapDetailsActivity::class.java).apply {
                        this.putExtra("blk_id", itemIds.first())
                    }.also {
                        startActivity(it)
                    }
                    // The action bar is closed after starting another screen, which also clears
                    // the adapter selection through onDestroyActionMode.
                    finishActionMode()
                    true
                }

                7 -> {
                    longTaskHelper.runTask(this@CachedMapsListActivity, supportFragmentManager, BlockCleanupTask(this@CachedMapsListActivity, itemIds[0]))
                    true
                }

                1 -> {
                    // Downloads without files on disk are deleted at once. Otherwise the checkbox
                    // dialog asks whether to delete the tiles too, and its answer arrives in
                    // onConfirmResult with action code 1 and the passthrough bundle holding the
                    // id.
                    val blkId = itemIds.first()
                    if (bulkMan.hasDownloadedFiles(blkId)) {
                        val dialog = ConfirmCheckboxDialog()

                        val args = Bundle().apply {
                            putString("msg", getString(R.string.msg_delete_cached_map))
                            putString("bt.pos.txt", getString(R.string.delete))
                            putString("cb.text", getString(R.string.delete_tiles))
                            putBoolean("res.cb.state", true)
                            val ptData = Bundle().apply {
                                putLong("com.miberen.mapapp.blkDlId", blkId)
                            }
                            putParcelable("com.miberen.mapapp.ptbundle", ptData)
                            putInt("action", 1)
                        }

                        dialog.arguments = args
                        DialogHelper.showDialog(supportFragmentManager, dialog)
                    } else {
                        bulkMan.delete(blkId)
                    }
                    true
                }

                2 -> {
                    Intent(this@CachedMapsListActivity, CacheCoverageActivity::class.java).also {
                        it.putExtra("_id", itemIds[0])
                        startActivity(it)
                    }
                    finishActionMode()
                    true
                }

                4 -> {
                    val bulkDlInfo = bulkMan.getById(itemIds[0])
                    if (bulkDlInfo != null) {
                        if (DeviceUtils.isActivityAlive(this@CachedMapsListActivity)) {
                            // checkPermission gets action code 4, which matches the branch in
                            // onPositiveButtonClicked. Progress starts here only when
                            // checkPermission returns true.
                            if (DownloadNotification.checkPermission(this@CachedMapsListActivity, bulkDlInfo.id, 4)) {
                                finishActionMode()
                                startBulkDownloadProgress(bulkDlInfo)
                            }
                        }
                    }
                    true
                }

                3 -> {
                    val bulkDlInfo = bulkMan.getById(itemIds.first())!!
                    val dialog = NameInputDialog()
                    val args = Bundle().apply {
                        putString("requestKey", "rename")
                        putString("name.sug", bulkDlInfo.name)
                        putString("name.hint", getString(R.string.name))
                        putLongArray("itemIds", itemIds)
                        dialog.arguments = this
                        putInt("action", 3)
                    }
                    // The rename result arrives under the "rename" request key. The new name is
                    // trimmed and written to the first id that the dialog returns. onNameEntered
                    // applies the same update for action code 3.
                    supportFragmentManager.setFragmentResultListener("rename", this@CachedMapsListActivity) { key, bundle ->
                        when (key) {
                            "rename" -> {
                                val newName = bundle.getString("name")
                                if (newName != null) {
                                    bundle.getLongArray("itemIds")?.also {
                                        if (it.isNotEmpty()) {
                                            val cv = ContentValues().apply {
                                                put("name", newName.trim())
                                            }
                                            bulkMan.updateValues(it[0], cv)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    DialogHelper.showDialog(supportFragmentManager, dialog, true)
                    true
                }

                5 -> {
                    val info = bulkMan.getById(itemIds[0])
                    if (info != null) {
                        // Downloads without a box cannot be shown on the map, so the action does
                        // nothing for them and the bar stays open.
                        if (info.bbox != null) {
                            val settings = MapSettings.getSpecifics(this@CachedMapsListActivity)
                            Intent(this@CachedMapsListActivity, settings.getMapActivityClass()).apply {
                                this.action = Intent.ACTION_VIEW
                                // SINGLE_TOP lets an already-top map activity receive the intent
                                // instead of having a second copy stacked on it.
                                this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                this.putExtra("com.miberen.view.what", "com.miberen.cached_layer")
                                this.putExtra("blkDlId", info.id)
                            }.also {
                                startActivity(it)
                                finishActionMode()
                            }
                        }
                    }
                    true
                }

                else -> false
            }
        }

        /**
         * Runs both when the user closes the bar and when finishActionMode calls finish, so the
         * adapter selection is always cleared along with the bar.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            adapter?.clearSelection()
            actionMode = null
            actionCallback = null
        }
    }

    override fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: BulkDownloadInfo?) {
        this.checkedIds = checkedIDs
        updateActionMode(checkedIDs)
    }

    private fun finishActionMode() {
        actionMode?.also {
            it.finish()
            actionMode = null
            actionCallback = null
        }
    }

    private fun updateActionMode(checkedIDs: Set<Long>) {
        // An empty selection closes the bar. Otherwise the bar is started once, then reused and
        // retitled with the selection count on each change.
        if (checkedIDs.isEmpty()) return finishActionMode()
        if (actionMode == null) {
            val callback = ActionCallback()
            actionMode = startSupportActionMode(callback)
            actionCallback = callback
        }
        actionCallback?.itemIds = checkedIDs.toLongArray()

        actionMode?.also {
            it.title = "${checkedIDs.size}"
            // invalidate triggers onPrepareActionMode so that the bar redraws for the new
            // selection.
            it.invalidate()
        }
    }

    override fun isSelectable(clickedItem: BulkDownloadInfo): Boolean {
        return false
    }

    override fun onNameEntered(actionCode: Int, name: String, items: LongArray?, extraData: Bundle?) {
        // Action code 3 is set on the rename dialog. Only the first id is renamed, and a null or
        // empty id list does nothing.
        if (actionCode == 3 && items != null && items.isNotEmpty()) {
            val cv = ContentValues().apply {
                put("name", name.trim())
            }
            bulkMan.updateValues(items[0], cv)
        }
    }

    override fun onNeutralButtonClicked(action: Int) {
    }

    override fun onDialogCancelled(action: Int) {
    }

    /**
     * Triggered by the "details" button that showsActionButton enables on the progress dialog. It
     * opens the progress screen without a download id.
     */
    override fun onActionButton() {
        startActivity(Intent(this@CachedMapsListActivity, BulkDownloadProgressActivity::class.java))
    }

    override fun onItemClicked(clickedItemId: Long) {
    }
}
