/*
 * Lets the user add a local offline-archive map file as a new layer, showing its details and a map
 * preview before saving it. onCreate reads the file path and a tile-cache class name from the
 * intent, creates the tile-cache info through the layer provider, and passes both to
 * showArchiveInfo. showArchiveInfo builds a store for the file and checks its config. Only a valid
 * store fills mapFile, tileCacheInfo and initValues, enables saving and starts PreviewLoadTask.
 * That task computes the bounds off the UI thread and then configures the preview fragment. Saving
 * inserts a layer record from that shared state in the background, then opens the map with the new
 * layer.
 */
package com.miberen.mapapp

import res.CommonStrings
import app.bulkdownload.LayerDatabase
import app.ui.ConfirmDialog
import tasks.ActivityAsyncTask
import app.util.DialogHelper
import app.util.ErrorLog
import app.util.ErrorTextResolver
import app.util.GeoUtils
import app.util.ScreenUtils
import app.util.ViewAnimations
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import com.miberen.mapapp.ui.EdgeToEdge2
import geo.BoundingBox
import geo.GeoPoint
import java.io.File
import kotlin.math.max

/**
 * Adds a local offline-archive map file as a new layer.
 */
class AddOfflineArchiveMapActivity : BaseLayoutActivity(), ConfirmDialog.ConfigDialogListener {

    /**
     * Set from the "fpath" intent extra in onCreate and set again by showArchiveInfo.
     * onSaveInstanceState writes its absolute path.
     */
    private var mapFile: File? = null
    /**
     * Assigned only after the store config is found enabled. saveArchive inserts nothing while it
     * is null.
     */
    private var tileCacheInfo: MBTilesLayer? = null

    private lateinit var pathView: TextView
    private lateinit var errorView: TextView
    private lateinit var labelEdit: EditText
    private lateinit var minZoomEdit: EditText
    private lateinit var maxZoomEdit: EditText
    private lateinit var mapPreviewFragment: TileMapPreviewFragment
    private lateinit var previewGroup: View

    /** Only allow the save-action in the menu once the archive was found valid */
    private var saveEnabled = false

    /**
     * The store created in showArchiveInfo. Its bounds and zoom range, not the read-only zoom
     * fields, are written into the inserted layer.
     */
    private var initValues: TileProvider? = null

    /**
     * The label is read and trimmed on the UI thread before the task starts. An empty label is
     * passed on as an empty name.
     */
    private fun saveArchive() {
        val label = labelEdit.text.toString().trim()

        object : ActivityAsyncTask<Void?, LayerDatabase.LayerRecord?>(this) {
            override fun doInBackground(vararg params: Void?): LayerDatabase.LayerRecord? {
                // Returns null if any shared value is missing, the file no longer exists, or the
                // store config is disabled. onPostExecute then does nothing, so the activity stays
                // open without a message.
                if (tileCacheInfo != null && mapFile != null) {
                    if (mapFile!!.exists() && initValues != null) {
                        if (initValues!!.status.isEnabled) {
                            return LayerDatabase.getOrCreate(applicationContext)
                                .insertLocalLayer(
                                    tileCacheInfo!!,
                                    mapFile,
                                    label = label,
                                    imgExt = null,
                                    bbox = initValues!!.bounds,
                                    minZoom = initValues!!.minZoom,
                                    maxZoom = initValues!!.maxZoom,
                                    extraData = null,
                                    userDefined = true
                                )
                        }
                    }
                }
                return null
            }

            override fun onPreExecute() {
                super.onPreExecute()
                // Locks the screen orientation during the insert so a rotation cannot recreate the
                // activity while the task runs. onPostExecute releases the lock.
                ScreenUtils.setOrientationLock(this@AddOfflineArchiveMapActivity, lock = true)
            }

            override fun onPostExecute(layerRecord: LayerDatabase.LayerRecord?) {
                super.onPostExecute(layerRecord)

                ScreenUtils.setOrientationLock(this@AddOfflineArchiveMapActivity, false)

                // Only a successful insert opens the map on the new layer and closes this screen.
                if (layerRecord != null) {
                    TileMapActivity.launch(TileMapActivity.MapLayerState.factory.create(applicationContext, layerRecord))
                    finish()
                }
            }
        }.execute()
    }

    /**
     * The cast to UserAddedLayer throws ClassCastException if tci does not implement it. The store
     * is built with the style provider from the app's map settings.
     */
    private fun showArchiveInfo(mapFile: File, tci: MBTilesLayer) {
        pathView.text = mapFile.absolutePath

        val appContext = applicationContext
        val layerProvider = MapSettings.getSpecifics(appContext)
        val vtp = (tci as UserAddedLayer).createStore(
            appContext, mapFile,
            layerProvider.getStyleProvider(appContext)
        )!!
        val storeConfig = vtp.status
        // An invalid archive shows the store's error message, locks the label field and keeps the
        // save item disabled. The tileCacheInfo field therefore stays null.
        if (!storeConfig.isEnabled) {
            errorView.text = storeConfig.errorMessage
            errorView.visibility = View.VISIBLE
            labelEdit.isEnabled = false
            saveEnabled = false
            invalidateOptionsMenu()
            return
        }

        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which copies saveEnabled
        // into the save item.
        saveEnabled = true
        invalidateOptionsMenu()

        tileCacheInfo = tci
        this.mapFile = mapFile

        // The label field is only overwritten when the store supplies a label.
        vtp.mapName?.let {
            labelEdit.setText(it)
        }

        val minZoom = vtp.minZoom
        val maxZoom = vtp.maxZoom
        // These fields are for display only: onCreate makes them non-focusable in touch mode, and
        // saveArchive ignores them.
        minZoomEdit.setText(minZoom.toString())
        maxZoomEdit.setText(maxZoom.toString())

        initValues = vtp

        startPreviewLoad(mapFile, tci, vtp)
    }

    /**
     * Loads the bounds of [ttp] in the background and shows the preview of the map file.
     */
    private fun startPreviewLoad(
        localMapFile: File,
        tci: MBTilesLayer,
        ttp: TileProvider,
    ) {
        PreviewLoadTask(ttp, this@AddOfflineArchiveMapActivity, localMapFile, tci).execute()
    }

    /**
     * A nested class with an explicit activity reference. It calls back into the activity's
     * private members only in onPostExecute, on the UI thread.
     */
    private class PreviewLoadTask(
        private val tileProvider: TileProvider,
        private val activity: AddOfflineArchiveMapActivity,
        private val file: File,
        private val tileCacheInfo: MBTilesLayer,
    ) : AsyncTask<Void?, Void?, BoundingBox?>() {

        /**
         * Filled with the centre of the bounds, which becomes the preview's centre.
         */
        private val origin = GeoPoint()
        private var loadError: Exception? = null

        override fun doInBackground(vararg params: Void?): BoundingBox? {
            try {
                // A provider without bounds falls back to the whole-world box. Any exception is
                // kept in loadError and turned into an error dialog after the task finishes.
                val bounds = tileProvider.bounds ?: BoundingBox.world()
                bounds.getCenter(origin)
                return bounds
            } catch (e: Exception) {
                loadError = e
                return null
            }
        }

        override fun onPostExecute(result: BoundingBox?) {
            super.onPostExecute(result)

            if (result != null) {
                // Reveals the preview area before the fragment is configured.
                activity.hidePreviewGroup()

                val rootDir = AppUtils.getRootStorageDir(activity)

                // The current time in milliseconds, as a string, is the update stamp of the file
                // config. The config is applied to the tile-cache info before the preview uses it.
                val updTS = System.currentTimeMillis()
                val fileConfig = BaseTileLayer.FileLayerConfig(
                    file.absolutePath, result, updTS.toString(), null,
                    tileProvider.minZoom, tileProvider.maxZoom
                )
                tileCacheInfo.applyConfig(activity, fileConfig, null)

                val previewImgSizePx = activity.resources.getDimensionPixelSize(R.dimen.preview_img_size)
                val providerTileSize = tileCacheInfo.tileSize
                // The provider's own zoomLevel is used unless it is -1. Otherwise the code
                // computes the zoom that fits result into a square preview of previewImgSizePx
                // pixels, with 256-pixel tiles and at most level 20, and uses that zoom plus one.
                val calcZoom = if (tileProvider.zoomLevel != -1) tileProvider.zoomLevel else {
                    val calcZoom = GeoUtils.zoomForBounds(
                        result,
                        previewImgSizePx,
                        previewImgSizePx,
                        1f,
                        20, 256
                    )
                    calcZoom + 1
                }

                // The preview is centred on origin and is interactive with overlays. The toggle
                // button is hidden, and the app's root storage directory is passed as its file.
                val initCfg = TileMapPreviewFragment.InitConfig(
                    mapLayer = tileCacheInfo,
                    lat = origin.latitude,
                    lon = origin.longitude,
                    zoom = calcZoom,
                    interactive = true
                )
                initCfg.showToggleButton = false
                initCfg.rootDir = rootDir

                activity.mapPreviewFragment.applyInitConfig(activity, initCfg)

            } else {
                // The dialog is tagged with ACTION_CODE_ERROR so that onDialogResult closes the
                // activity. A null result without a stored exception shows nothing.
                loadError?.let {
                    val caption = activity.getString(CommonStrings.error)
                    val df = DialogHelper.createMessageDialog(caption, ErrorTextResolver.exceptionMessage(it))
                    df.arguments?.putInt("action", ACTION_CODE_ERROR)
                    DialogHelper.showDialog(activity, df)
                }
            }
        }
    }

    private fun hidePreviewGroup() {
        ViewAnimations.showWithReveal(previewGroup)
    }

    override fun onDialogCancelled(actionCode: Int) {
    }

    override fun onNeutralButtonClicked(actionCode: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the soft keyboard hidden when the screen opens, even though the label field is
        // editable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.activity_add_offline_archive_map)

        // Insets are applied and edge-to-edge enabled only where EdgeToEdge2 reports support.
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(findViewById<ViewGroup>(android.R.id.content))
            enableEdgeToEdge()
        }

        var tcClass: Class<out MBTilesLayer>? = null

        if (intent != null) {
            // map-file
            if (intent.hasExtra("fpath")) {
                mapFile = File(intent.getStringExtra("fpath"))
            }

            // tile-cache constructor class-name
            if (intent.hasExtra("tc_classname")) {
                // The class is loaded by name through reflection. A missing class is only logged,
                // which leaves tcClass null and leads to the toast-and-finish path below.
                val sc = intent.getStringExtra("tc_classname")
                if (sc != null) {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        tcClass = Class.forName(sc) as Class<out MBTilesLayer>
                    } catch (e: ClassNotFoundException) {
                        ErrorLog.printAndWriteLogToDefaultTag(e)
                    }
                }
            }
        }

        val layerProvider = MapSettings.getSpecifics(this)

        // An instance that cannot be created is logged and treated like a missing class.
        val tileCacheInfo: MBTilesLayer? = if (tcClass != null) {
            try {
                layerProvider.instantiateLayer(tcClass) as MBTilesLayer
            } catch (e: IllegalAccessException) {
                ErrorLog.printAndWriteLogToDefaultTag(e)
                null
            } catch (e: InstantiationException) {
                ErrorLog.printAndWriteLogToDefaultTag(e)
                null
            }
        } else {
            null
        }

        pathView = findViewById(R.id.tv_path)
        errorView = findViewById(R.id.tv_error)
        labelEdit = findViewById(R.id.et_label)

        // The overlay checkbox and hidden_group are removed from this screen.
        findViewById<View>(R.id.cb_overlay).visibility = View.GONE

        minZoomEdit = findViewById(R.id.et_min_zoom)
        minZoomEdit.isFocusableInTouchMode = false
        maxZoomEdit = findViewById(R.id.et_max_zoom)
        maxZoomEdit.isFocusableInTouchMode = false

        // The cast requires the layout to declare a TileMapPreviewFragment with this id.
        mapPreviewFragment = supportFragmentManager.findFragmentById(R.id.tm_fragment) as TileMapPreviewFragment
        previewGroup = findViewById(R.id.preview_group)
        findViewById<View>(R.id.hidden_group).visibility = View.GONE

        val file = mapFile
        // A missing file or a missing tile-cache info both show the same toast and close the
        // activity.
        if (file != null && file.exists() && tileCacheInfo != null) {
            showArchiveInfo(file, tileCacheInfo)
        } else {
            Toast.makeText(this, "Map file does not exist!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The save item is always added. Whether it is enabled is decided in onPrepareOptionsMenu.
        menu.add(0, MENU_ID_SAVE, 0, R.string.save)
            .setIcon(R.drawable.ic_save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ID_SAVE -> {
                saveArchive()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Stays disabled until showArchiveInfo has validated the store.
        menu.findItem(MENU_ID_SAVE)?.isEnabled = saveEnabled
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey(KEY_FILE_PATH)) {
            val path = savedInstanceState.getString(KEY_FILE_PATH)
            val tmpFile = File(path!!)
            tmpFile.exists()
        }
    }

    /**
     * Only the file path is saved. onCreate still rebuilds all state from the intent extras.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapFile?.let {
            outState.putString(KEY_FILE_PATH, it.absolutePath)
        }
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        /*
        The error dialog of the preview load uses this action code:
        there's nothing more the user can do from here.
         */
        if (actionCode == ACTION_CODE_ERROR) {
            finish()
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
    }

    companion object {
        /**
         * MENU_ID_SAVE identifies the save item, ACTION_CODE_ERROR tags the preview error dialog,
         * and KEY_FILE_PATH is the bundle key for the saved path.
         */
        private const val MENU_ID_SAVE = 1
        private const val ACTION_CODE_ERROR = 4711
        private const val KEY_FILE_PATH = "vctr.map.fpath"
    }
}
