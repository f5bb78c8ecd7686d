/*
 * Hosts the layer list with an optional detail pane, and handles the options menu for filtering,
 * storage info, cache cleanup and maintenance actions. Selecting a layer either swaps a
 * TileCacheFragment into the detail pane or starts a separate details activity, depending on
 * whether the layout has that pane. Filter choices go out through a MultiChoiceDialog and come
 * back in onMultiChoiceResult, which pushes a FilterConfig to the list fragment and refreshes the
 * menu icon. Disk work runs on uiScope with IO dispatching or through lrtLoader, which exists only
 * between onResume and onPause.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.os.storage.StorageManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import app.bulkdownload.LayerDatabase
import res.LibDrawables
import res.LibStrings
import res.ResAnim
import app.ui.ConfirmDialog
import app.ui.MultiChoiceListener
import app.ui.MultiChoiceDialog
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.FileUtils
import app.util.MapImporter
import app.util.UnitFormatter
import app.util.ViewAnimations

import com.miberen.mapapp.jpc.ManageCachedDataActivity
import com.miberen.mapapp.lrt.DeleteDirTask
import com.miberen.mapapp.lrt.DeleteMatchingTask
import com.miberen.mapapp.lrt.FindMatchingTask
import com.miberen.mapapp.lrt.LongRunningTaskController
import com.miberen.mapapp.ui.EdgeToEdge2

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the listener for the list fragment, the multi-choice dialog and the confirm dialog, so
 * results from all three come back here and are told apart by action code.
 */
class ManageLayersListFragmentActivity : AppCompatActivity(), ManageLayersListFragment.Callbacks,
    MultiChoiceListener,
    ConfirmDialog.ConfigDialogListener {

    /**
     * Number of files and their total size within a directory.
     */
    internal class DirectoryInfo(val file: File) {
        var fileCount = 0
        /**
         * Read as a byte count when the confirmation message is built, widened to Long only for
         * formatting.
         */
        var size = 0
    }

    /**
     * Filled on the IO dispatcher and handed back to the main thread to populate the storage
     * details dialog.
     */
    private class StorageInfo(val versionInfo: LayerDatabase.LayerMeta) {
        var freeBytes: Long = 0
        var file: File? = null
    }

    companion object {}

    private lateinit var listFragment: ManageLayersListFragment
    /**
     * True only when the inflated layout contains a detail_pane view, which is the case for the
     * two-pane layout.
     */
    private var hasDetailPane = false

    private lateinit var filterTV: TextView
    /**
     * Stays null in single-pane layouts, so every use goes through a safe call.
     */
    private var emptyTV: TextView? = null
    /**
     * Set by the cache-size scan and read later when the confirm dialog's positive button arrives,
     * which links the two callbacks.
     */
    private var directoryInfo: DirectoryInfo? = null

    /**
     * Recreated in each onResume and unbound in onPause; menu actions use a safe call, so nothing
     * runs if the menu is used before the first resume.
     */
    private var lrtLoader: LongRunningTaskController? = null
    private var pendingUri: String? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the scope is cancelled
     * in onDestroy so no dialogs are shown afterwards.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manage_base_layers)

        /* enable edge to edge if supported */
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            // Insets are applied to the content root before edge-to-edge drawing is turned on, so
            // content is padded away from the system bars.
            val rootContainer = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdge2.applyInsets(rootContainer)
            enableEdgeToEdge()
        }

        // Casts the statically declared fragment; the layout must declare a
        // ManageLayersListFragment under this id, or the cast throws.
        listFragment = supportFragmentManager.findFragmentById(R.id.list_map_layers_fragment) as ManageLayersListFragment
        filterTV = findViewById(R.id.filter_tv)
        filterTV.setOnClickListener { showFilterOptions() }

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        if (findViewById<View>(R.id.detail_pane) != null) {
            hasDetailPane = true
            emptyTV = findViewById(R.id.empty_tv)

            // Restores the hidden state of the empty-pane hint that onSaveInstanceState recorded,
            // so a rotation with a layer already open does not show the hint over the detail.
            if (savedInstanceState?.containsKey("ntmtv.hdn") == true) emptyTV?.visibility = View.GONE
        }

        // A layerId extra opens that layer right away; if the extra is present, the default 0 is
        // never used.
        if (intent != null && intent.hasExtra("layerId")) {
            onLayerSelected(intent.getLongExtra("layerId", 0))
        }
    }

    /**
     * The ids given here are the ones onOptionsItemSelected and onPrepareOptionsMenu switch on, so
     * they must stay in step.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 10, 0, ResStrings.flt_dlg_ttl).apply {
            setIcon(R.drawable.ic_action_filter)
            isCheckable = true
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        menu.add(0, 2300, 0, ResStrings.ttl_more).apply {
            setIcon(R.drawable.overflow_25)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        menu.add(0, 20, 0, ResStrings.comp_maps_ttl).apply {
            setIcon(LibDrawables.ic_compare_24dp)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        // The storage management option is offered only on API level 25 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            menu.add(0, 17, 0, ResStrings.scoped_storage_opt).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            30 -> {
                startActivity(Intent(this, ManageCachedDataActivity::class.java))
                return true
            }

            20 -> {
                startActivity(Intent(this, CompareMapsActivity::class.java))
                return true
            }

            2300 -> {

                // Shows the further map options in a dialog instead of a nested submenu.
                DialogHelper.showDialog(this, MapMenuFragment())
                return true
            }

            android.R.id.home -> {
                finish()
                return true
            }

            10 -> {
                this.showFilterOptions()
                return true
            }

            11 -> {
                val sb = StringBuilder()

                sb.append("Really reset the layers?")
                    .append(" You will loose all changes you have made.")

                val builder = AlertDialog.Builder(this)

                builder.setMessage(sb.toString())
                    .setPositiveButton(ResStrings.del) { _, _ -> }
                    .setNegativeButton(android.R.string.cancel, null)
                builder.create().show()
                return true
            }

            12 -> {
                val db = LayerDatabase.getInstance(this)
                val rootStorageDir = MapFileStorage.getRootStorageDir(this)

                // Reads the database and queries the file system off the main thread, then builds
                // the dialog back on Main; the non-null assertion requires the database to hold at
                // least one meta record.
                uiScope.launch {
                    val si = withContext(Dispatchers.IO) {
                        val lm = db.queryLatestMeta()!!
                        val storageInfo = StorageInfo(lm)

                        val stats = StatFs(rootStorageDir.absolutePath)
                        // blockSize is widened to Long before multiplying so large volumes do not
                        // overflow Int; for example, 4096-byte blocks times 1,000,000 free blocks
                        // gives 4,096,000,000 bytes.
                        storageInfo.freeBytes = stats.blockSize.toLong() * stats.freeBlocks
                        storageInfo.file = rootStorageDir
                        storageInfo
                    }

                    val builder = AlertDialog.Builder(this@ManageLayersListFragmentActivity)
                    val view = layoutInflater.inflate(R.layout.meta_info_details, null)

                    view.findViewById<TextView>(R.id.version_tv).text = si.versionInfo.version.toString()
                    view.findViewById<TextView>(R.id.timestamp_tv).text = DateFormatter.formatMillis(si.versionInfo.time)
                    view.findViewById<TextView>(R.id.storage_tv).text = si.file!!.absolutePath

                    view.findViewById<TextView>(R.id.storage_free_tv).text =
                        UnitFormatter.formatByteCount(this@ManageLayersListFragmentActivity, si.freeBytes)

                    builder.setView(view).setPositiveButton(android.R.string.ok, null)
                    builder.create().show()
                }

                return true
            }

            14 -> {
                uiScope.launch {
                    // The scan reports a failure through this reference instead of throwing, so
                    // the error is checked once the IO work returns.
                    val sum = AtomicReference<Exception?>(null)

                    val di = withContext(
                        Dispatchers.IO,
                        CacheSizeScan(this@ManageLayersListFragmentActivity, sum)
                    )

                    val error = sum.get()
                    if (error != null) {
                        Toast.makeText(this@ManageLayersListFragmentActivity, error.localizedMessage, Toast.LENGTH_SHORT).show()
                        return@launch
                    }

                    // Stored so onPositiveButtonClicked can find the scanned directory after the
                    // user confirms.
                    directoryInfo = di

                    val confirmDialog = ConfirmDialog()
                    val args = Bundle()

                    args.putString("title", getString(ResStrings.are_you_sure))
                    args.putString("bt.pos.txt", getString(LibStrings.delete_all))
                    val msg = "The directory ${directoryInfo!!.file} contains ${directoryInfo!!.fileCount} files (${UnitFormatter.formatByteCount(
                        this@ManageLayersListFragmentActivity,
                        directoryInfo!!.size.toLong()
                    )})\n${getString(ResStrings.are_you_sure)}"
                    args.putString("msg", msg)

                    // Action code 134 routes the confirmation back to onPositiveButtonClicked,
                    // where the stored directory is handed to importFromDirectory.
                    args.putInt("action", 134)

                    confirmDialog.arguments = args
                    DialogHelper.showDialogWithManager(supportFragmentManager, confirmDialog)
                }

                return true
            }

            15 -> {
                val rootStorageDir = MapFileStorage.getRootStorageDir(this)
                // Searches the storage root for files whose names end with an underscore; the
                // controller runs the task and shows its result.
                val match = FindMatchingTask(
                    this,
                    rootStorageDir,
                    FindMatchingTask.EntryType.FILE,
                    FindMatchingTask.NameMatchMode.ENDSWITH,
                    "_"
                )
                lrtLoader?.runTask(this, supportFragmentManager, match)
                return true
            }

            16 -> {
                val rootStorageDir = MapFileStorage.getRootStorageDir(this)
                // Deletes entries under the storage root whose names end with an underscore, using
                // the same suffix rule as the find action.
                val matchTask = DeleteMatchingTask(
                    this,
                    rootStorageDir,
                    DeleteMatchingTask.MatchMode.ENDSWITH,
                    "_"
                )
                lrtLoader?.runTask(this, supportFragmentManager, matchTask)
                return true
            }

            // Some devices have no activity for this intent, so the failure is shown as a toast
            // and logged instead of crashing.
            17 -> {
                try {
                    startActivity(Intent(StorageManager.ACTION_MANAGE_STORAGE))
                } catch (e: Exception) {
                    Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
                    ErrorLog.logException(e)
                }
                return true
            }

            18 -> {
                try {
                    val dbFileName = "layers.db"
                    val dbFile = this.applicationContext.getDatabasePath(dbFileName)
                    // The database file is copied only when this fixed directory exists; otherwise
                    // the action does nothing, and IO errors are only logged.
                    val dstDir = File("/mnt/shared/genymotion_shared")

                    if (dstDir.exists()) {
                        FileUtils.copyFileToDirectory(dbFile, dstDir)
                    }
                } catch (e: IOException) {
                    ErrorLog.logException(e)
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs again after invalidateOptionsMenu, which the filter label methods call, so the filter
     * icon shows whether any filter is active.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(10)
        menuItem.setIcon(
            if (listFragment.getFilterConfig()?.isFilterActive() == true)
                R.drawable.ic_action_filter_selected else R.drawable.ic_action_filter
        )
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * With a detail pane, the fragment is replaced in place and the empty hint is hidden; without
     * one, a details activity opens with a custom transition.
     */
    override fun onLayerSelected(id: Long) {
        if (hasDetailPane) {
            emptyTV?.visibility = View.GONE
            val fragment: Fragment = TileCacheFragment()
            val args = Bundle()
            args.putLong("layerId", id)
            fragment.arguments = args
            supportFragmentManager.beginTransaction().replace(R.id.detail_pane, fragment).commit()
        } else {

            val intent = Intent(this, ManageLayerDetailsFragmentActivity::class.java)
            intent.putExtra("layerId", id)
            startActivity(intent)
            overridePendingTransition(ResAnim.enter, ResAnim.exit)

        }
    }

    /**
     * The three labels and the three states share index order (overlays, hidden, built-in), which
     * onMultiChoiceResult relies on when it reads the selected indices.
     */
    private fun showFilterOptions() {
        val mcd = MultiChoiceDialog()
        val args = Bundle()
        args.putInt("action", 1)
        args.putString("title", getString(ResStrings.flt_dlg_ttl))
        args.putStringArray(
            "slct.arr",
            arrayOf(getString(ResStrings.ov_lyrs), getString(ResStrings.hddn_lyrs), getString(ResStrings.ast_lyrs))
        )
        // All filters start unchecked when the list fragment has no filter config yet.
        val states = booleanArrayOf(false, false, false)
        listFragment.getFilterConfig()?.let {
            states[0] = it.filterOverlays
            states[1] = it.filterHiddenLayers
            states[2] = it.filterBuiltinLayers
        }

        args.putBooleanArray("slct.states.arr", states)
        args.putString("bt.pos.txt", getString(ResStrings.apply_filter))

        mcd.arguments = args
        DialogHelper.showDialog(this, mcd)
    }

    override fun onMultiChoiceResult(actionCode: Int, selected: IntArray) {
        when (actionCode) {
            1 -> {
                val conf = ManageLayersListFragment.FilterConfig()
                // Each index becomes one flag; for example, selected = [0, 2] turns on the overlay
                // and built-in filters and leaves the hidden-layer filter off.
                conf.setOverlaysFilter(MultiChoiceDialog.contains(selected, 0))
                conf.setHiddenLayersFilter(MultiChoiceDialog.contains(selected, 1))
                conf.setBuiltinLayersFilter(MultiChoiceDialog.contains(selected, 2))

                // The label text is set before fading it in, and when no flag is set the label is
                // hidden instead.
                if (conf.isFilterActive()) {
                    filterTV.text = conf.getDescription(this)
                    showFilterLabel()
                } else hideFilterLabel()

                // The new config replaces the old one even when it is inactive, which clears any
                // earlier filtering.
                listFragment.setFilterConfig(conf)
            }
        }
    }

    private fun showFilterLabel() {
        ViewAnimations.fadeIn(this, filterTV)
        invalidateOptionsMenu()
    }

    private fun hideFilterLabel() {
        ViewAnimations.hideLabel(this, filterTV)
        invalidateOptionsMenu()
    }

    override fun onDialogCancelled(actionCode: Int) {
        // noop
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
        // noop
    }

    /**
     * Only action 134 is handled; other codes are ignored.
     */
    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            134 -> {
                // The safe call ignores a confirmation that arrives when no scan result has been
                // stored.
                this.directoryInfo?.let { di ->
                    importFromDirectory(di.file)
                }
            }
        }
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
        // noop
    }

    /**
     * Runs the task through the controller with its progress UI; it is skipped if the controller
     * is not bound.
     */
    private fun importFromDirectory(root: File) {
        val task = DeleteDirTask(this, root)
        lrtLoader?.runTaskWithUi(this, supportFragmentManager, task, false)
    }

    /**
     * Activity results are forwarded to MapImporter after the superclass sees them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        MapImporter.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // A new controller is bound on every resume to pair with unbind in onPause.
        lrtLoader = LongRunningTaskController(this)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // A pending dialog is shown once fragments have resumed and then cleared, so it is not
        // shown again on the next resume.
        if (pendingUri != null) {
            DialogHelper.showPendingDialog(this, pendingUri!!)
            pendingUri = null
        }
    }

    /**
     * Permission results are handed to MapImporter before the superclass so any import waiting on
     * them can go on.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        MapImporter.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPause() {
        super.onPause()
        lrtLoader?.unbind()
    }

    /**
     * The coroutine scope is cancelled before the superclass teardown, so pending launches cannot
     * touch views that are being destroyed.
     */
    override fun onDestroy() {
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag is written only when the hint exists and is hidden; its absence means the hint
        // stays visible after restore.
        if (emptyTV != null && emptyTV?.visibility == View.GONE) {
            outState.putBoolean("ntmtv.hdn", true)
        }
    }

    /**
     * Reloads the list so the given layer ends up selected.
     */
    fun selectLayer(id: Long) {
        listFragment.reloadLayers(id)
    }

    /**
     * Reverses onLayerSelected in the two-pane layout by showing the empty hint and removing the
     * detail fragment; it does nothing in the single-pane layout.
     */
    fun hideDetailPane() {
        if (hasDetailPane) {
            emptyTV?.visibility = View.VISIBLE
            supportFragmentManager.findFragmentById(R.id.detail_pane)?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
        }
    }
}
