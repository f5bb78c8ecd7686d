/*
 * Registers a locally stored map file as a rendered tile cache and shows a live preview while the
 * user picks a name and a zoom range. The intent supplies the file path and a layer class name;
 * the layer is created through the layer factory and, if it can render the file and the file is
 * compatible, becomes selectedLayer. Loading flows from loadMapFile into startRender, which
 * computes initial values and bounds off the main thread, then builds render parameters for a
 * throwaway cache folder and starts the preview fragment. saveMap checks the cache name and
 * creates the real cache on an IO thread, finishing on success. Shared fields such as layerName,
 * suggestedName, bounds and canSave must be filled in load order before names are built or the
 * save item is enabled.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import app.util.DialogHelper
import app.util.FileUtils
import app.util.GeoUtils
import app.util.ScreenUtils
import app.util.errorMessageNonNullString
import app.util.logError
import app.util.parseIntOrDefault
import com.miberen.mapapp.ui.EdgeToEdge2
import app.ui.ConfirmDialog
import geo.BoundingBox
import geo.GeoPoint
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.projection.Projection
import res.CommonStrings
import androidx.lifecycle.lifecycleScope
import app.util.ErrorLog
import app.bulkdownload.LayerDatabase

/**
 * Add a locally available, rendered vector map. This is only possible using a [LocalRenderedTileLayer].
 */
class AddLocalRenderedMapActivity : AppCompatActivity(), TileMapViewCallback, ConfirmDialog.ConfigDialogListener,
    TileLayerConfig.InitCallback {

    /**
     * Created from the class named in the intent; it only becomes selectedLayer once it can render
     * the file and passes the compatibility check.
     */
    private var renderLayer: LocalRenderedTileLayer? = null
    private lateinit var tvErr: TextView
    private lateinit var etLabel: EditText
    private lateinit var etCacheName: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText
    private lateinit var groupPreview: View
    private lateinit var groupRenderConfig: ViewGroup
    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    private var sourceFile: File? = null
    /**
     * Set only by a successful loadMapFile; saveMap, onActivityResult and the render start all act
     * on this layer, so while it is null saving does nothing.
     */
    private var selectedLayer: LocalRenderedTileLayer? = null
    /**
     * Read by onPrepareOptionsMenu to enable the save item, so every change is followed by
     * invalidateOptionsMenu.
     */
    private var canSave: Boolean = false

    /**
     * Temporary cache folder created per render start in startRender and deleted recursively in
     * onDestroy.
     */
    private var tempFile: File? = null

    /**
     * Set in loadMapFile before buildLabel and buildCacheName run, because both append it to the
     * generated names.
     */
    private var layerName: String? = null
    private var mapSize: Point? = null
    private var srsName: String? = null
    /**
     * Copied into the max zoom field in startRender only when greater than zero.
     */
    private var maxZoomLevel: Int = 0

    /**
     * Grows by union with each computed map bounding box; the zoom menu item and the info dialog
     * read it.
     */
    private val bounds = BoundingBox()
    private val viewState = ViewStateHolder()

    /**
     * Config name suggestion from onPick, appended to label and cache name when not null.
     */
    private var suggestedName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the soft keyboard hidden at start even though the layout opens with edit fields.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.activity_add_local_rendered_map)

        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(findViewById<ViewGroup>(android.R.id.content)!!)
            enableEdgeToEdge()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Stays null when the extra is missing or the class cannot be loaded; then renderLayer
        // stays null and loadMapFile selects nothing.
        var clazz: Class<out LocalRenderedTileLayer>? = null
        intent?.apply {
            if (hasExtra("fpath")) {
                val fPath = getStringExtra("fpath")
                // Without this extra sourceFile stays null, which leads to the not-found toast and
                // finish below.
                sourceFile = File(fPath!!)
            }

            if (hasExtra("tc_classname")) {
                getStringExtra("tc_classname")?.apply {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        clazz = Class.forName(this) as Class<out LocalRenderedTileLayer>
                    } catch (e: Exception) {
                        logError(e)
                    }
                }
            }
        }

        // The factory creates the layer instance from the class; only IllegalAccessException and
        // InstantiationException are caught and logged.
        val settings = MapSettings.getSpecifics(this)
        clazz?.let {
            try {
                renderLayer = settings.instantiateLayer(it) as LocalRenderedTileLayer
            } catch (e: IllegalAccessException) {
                logError(e)
            } catch (e: InstantiationException) {
                logError(e)
            }
        }

        tvErr = findViewById(R.id.tv_err)
        etLabel = findViewById(R.id.et_label)
        etCacheName = findViewById(R.id.et_cache_name)
        etMinZoom = findViewById(R.id.et_min_zoom)
        etMaxZoom = findViewById(R.id.et_max_zoom)

        // The preview fragment must be declared in this layout, otherwise the cast fails.
        mapPreviewFragment = supportFragmentManager.findFragmentById(R.id.map_preview_fragment) as TileMapPreviewFragment
        groupPreview = findViewById(R.id.group_preview)
        groupRenderConfig = findViewById(R.id.group_render_config)

        // A missing file closes the activity with a toast, while an exception thrown during
        // loading only shows its message and leaves the activity open.
        try {
            val mapFile = sourceFile
            if (mapFile != null && mapFile.exists()) {
                loadMapFile(mapFile)
            } else {
                Toast.makeText(this, getString(R.string.err_not_found, getString(R.string.map_file)), Toast.LENGTH_LONG).show()
                finish()
            }
        } catch (e: Exception) {
            Toast.makeText(this, e.errorMessageNonNullString(), Toast.LENGTH_LONG).show()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Id 1 is the save item added in onCreateOptionsMenu; it is enabled only after a
        // compatible file was loaded.
        val saveItem: MenuItem? = menu.findItem(1)
        if (null != saveItem) {
            saveItem.isEnabled = canSave
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 1 (save) and 2 (zoom to bbox) are the ones matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, 0, R.string.save)
            .setIcon(R.drawable.ic_save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, 2, 0, R.string.zoom_to_bbox)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        tempFile?.apply {
            if (exists()) {
                try {
                    FileUtils.deleteRecursively(this)
                } catch (e: IOException) {
                    logError(e)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                saveMap()
                return true
            }

            // Builds an info text from map size, source SRS and the corner coordinates of bounds,
            // titled with the source file name.
            10 -> {
                val msg = StringBuilder()
                mapSize?.apply {
                    msg.append(getString(R.string.map_size)).append(":\n")
                    msg.append(this.x.toString()).append(" x ").append(this.y.toString()).append("\n")
                }

                srsName?.apply {
                    msg.append("\n")
                    msg.append("Source SRS:\n")
                    msg.append(srsName)
                    msg.append("\n")
                }

                val cf = CoordFormatter.createFormatter(this)

                val tl = GeoPoint()
                bounds.getNorthWestPoint(tl)
                val br = GeoPoint()
                bounds.getSouthEastPoint(br)

                msg.append("\nBBox:\n").append(cf.formatPoint(tl)).append(" - ").append(cf.formatPoint(br))
                DialogHelper.show(
                    this, DialogHelper.createInfoDialog(sourceFile!!.name, msg.toString())
                )
                return true
            }

            2 -> {
                // Moves the preview to the bounds accumulated in startRender.
                mapPreviewFragment.zoomToBoundingBox(bounds)
                return true
            }

            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Reloads the file path stored by onSaveInstanceState, but only if the file still exists
        // and onCreate has not already selected a layer.
        if (savedInstanceState.containsKey("vctr.map.fpath")) {
            val fPath = savedInstanceState.getString("vctr.map.fpath")
            val file = File(fPath!!)
            if (file.exists() && selectedLayer == null) loadMapFile(file)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        sourceFile?.apply {
            outState.putString("vctr.map.fpath", absolutePath)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results on to the selected layer's render config controller, which may have
        // started the activity that returns here.
        selectedLayer?.getRenderer()?.onActivityResult(this, requestCode, resultCode, data)
    }


    /**
     * Resumes and redraws a map view that onPick destroyed, so it renders again with the new
     * config.
     */
    private fun onMapViewAttachedRefresh(mapView: MapView) {
        mapView.onResume()
        mapView.invalidate()
    }

    private fun saveMap() {
        // Fallback zoom levels handed to parseIntOrDefault for the min and max fields.
        val defMinZoomLevel = 0
        val defMaxZoomLevel = 20

        val minZoom = etMinZoom.parseIntOrDefault(defMinZoomLevel)
        val maxZoom = etMaxZoom.parseIntOrDefault(defMaxZoomLevel)

        val label = etLabel.text.toString().trim()
        val cacheName = etCacheName.text.toString().trim()
        // Checks run in order: empty name, then an existing cache folder; each shows its error on
        // the field and stops the save.
        if (cacheName.isEmpty()) {
            etCacheName.error = getString(R.string.cache_name_empty)
            return
        }

        val existingFile = MapFileStorage.getTileCacheFile(applicationContext, cacheName)
        if (existingFile.exists()) {
            etCacheName.error = getString(R.string.cache_exists, existingFile.absolutePath)
            return
        }
        etCacheName.error = null

        // Without a selected layer, for example after an incompatible file, the save returns
        // silently.
        val layer = selectedLayer ?: return
        val mapFile = sourceFile
        if (mapFile != null && mapFile.exists()) {
            // Orientation is locked so a rotation does not recreate the activity while the cache
            // is built in the background; it is unlocked once creation returns.
            ScreenUtils.setOrientationLock(this, true)
            CoroutineScope(Dispatchers.Main).launch {
                val created = withContext(Dispatchers.IO) {
                    layer.createTileCache(this@AddLocalRenderedMapActivity, mapFile, label, cacheName, minZoom, maxZoom)
                }
                ScreenUtils.setOrientationLock(this@AddLocalRenderedMapActivity, false)
                // The activity closes only if the cache was created; otherwise it stays open for
                // another try.
                if (created) finish()
            }
        }
    }

    override fun onSingleTapConfirmed(event: MotionEvent) = false

    override fun onLongPress(x: Float, y: Float) = false

    override fun onOverzoomChanged(overzoomFactor: Float) { }

    override fun onMapViewAttached(view: MapView) {
        // Waits 250 ms after the map view attaches before the first redraw.
        groupPreview.postDelayed({ clearPreview() }, 250)
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) = Unit

    /** Redraws the preview map. */
    private fun clearPreview() {
        mapPreviewFragment.mapView.invalidate()
    }

    private fun updatePreview() {}

    override fun onProjectionChanged(newProjection: Projection) = Unit

    override fun onHeadingChanged(heading: Float) = Unit

    override fun onTouchEnd(event: MotionEvent) = Unit

    override fun onTouchMove(event: MotionEvent) = false

    override fun onSelected(errMsg: String) = Unit

    /**
     * Called when a render config was picked: the preview's tile cache is cleared and the map view
     * destroyed, then resumed 500 ms later so tiles are redrawn with the new config, and both
     * names are rebuilt with the suggestion.
     */
    override fun onPick(ctx: Context, configNameSuggestion: String) {
        mapPreviewFragment.clearCache()

        val mapView = mapPreviewFragment.mapView
        mapView.onDestroy()
        groupPreview.postDelayed({ onMapViewAttachedRefresh(mapView) }, 500)

        suggestedName = configNameSuggestion
        etLabel.setText(buildLabel(sourceFile!!))
        etCacheName.setText(buildCacheName(sourceFile!!))
    }

    /**
     * For "berlin.map", layerName "Osm" and suggestion "Night" the label is "Berlin (Osm, Night)";
     * without a suggestion it is "Berlin (Osm)".
     */
    private fun buildLabel(vectorMapFile: File): String {
        val tmpName = baseName(vectorMapFile)
        val sb = StringBuilder(tmpName.trim())
        sb.append(" (").append(layerName)
        if (null != suggestedName) sb.append(", ").append(suggestedName)
        sb.append(")")
        return sb.toString()
    }

    /**
     * Same parts joined by hyphens, e.g. "Berlin-Osm-Night"; if that cache folder exists the loop
     * tries "Berlin-Osm-Night1", "Berlin-Osm-Night2" and so on.
     */
    private fun buildCacheName(vectorMapFile: File): String {
        val tmpName = baseName(vectorMapFile)
        val sb = StringBuilder(tmpName.trim())
        sb.append("-").append(layerName)
        if (null != suggestedName) sb.append("-").append(suggestedName)
        val cacheNameSB = sb.toString()

        // appends a number until no tile cache with that name exists
        var suffix = 0
        // Ends at the first name with no existing cache folder; suffix 0 adds no number, and the
        // result passes through toValidFileName.
        while (true) {
            val b = StringBuilder(cacheNameSB)
            if (suffix > 0) b.append(suffix.toString())
            val f = MapFileStorage.getTileCacheFile(this, b.toString())
            if (!f.exists()) {
                return FileUtils.toValidFileName(b.toString())
            }
            suffix++
        }
    }

    override fun onNeutralButtonClicked(actionCode: Int) = Unit

    override fun onDialogCancelled(actionCode: Int) = Unit

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        // 4711 is the action that startRender puts on its error dialog, so confirming that dialog
        // closes the activity.
        if (actionCode == 4711) {
            finish()
            return
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) = Unit

    /**
     * Keeps the text before the first dot and uppercases its first character: "berlin.osm.map"
     * becomes "Berlin"; a name without a dot is returned unchanged.
     */
    private fun baseName(vectorMapFile: File): String {
        val name = vectorMapFile.name
        val dotIndex = name.indexOf('.')
        if (dotIndex == -1) return name
        val sb = StringBuilder(name.substring(0, dotIndex))
        sb.replace(0, 1, sb.substring(0, 1).uppercase())
        return sb.toString()
    }

    private fun loadMapFile(vectorMapFile: File) {
        renderLayer?.apply {
            // If the layer cannot render the file nothing is selected and no rendering starts.
            if (this.canRender(applicationContext, vectorMapFile)) {
                val settings = MapSettings.getSpecifics(this@AddLocalRenderedMapActivity)
                val compatResult = checkCompatibility(
                    applicationContext, vectorMapFile, settings.getOptions()
                )
                // An incompatible file shows the error message, disables the label field and keeps
                // saving disabled.
                if (!compatResult.isEnabled) {
                    tvErr.text = compatResult.errorMessage
                    tvErr.visibility = View.VISIBLE
                    etLabel.isEnabled = false
                    canSave = false
                    super.invalidateOptionsMenu()
                    return
                }

                this@AddLocalRenderedMapActivity.canSave = true
                super.invalidateOptionsMenu()
                // The layer, file and layerName must be stored before the names are built, because
                // buildLabel and buildCacheName read them.
                this@AddLocalRenderedMapActivity.selectedLayer = this
                this@AddLocalRenderedMapActivity.sourceFile = vectorMapFile
                this@AddLocalRenderedMapActivity.layerName = displayName
                etLabel.setText(buildLabel(vectorMapFile))
                etCacheName.setText(buildCacheName(vectorMapFile))
            }
        }

        // Rendering starts only for a layer that was selected by a successful check.
        selectedLayer?.apply {
            startRender(vectorMapFile, this)
        }
    }

    private fun startRender(mapFile: File, layer: LocalRenderedTileLayer) {
        // Starts on the main thread so the views can be updated; the file reading runs on
        // Dispatchers.Default.
        CoroutineScope(Dispatchers.Main).launch {
            var error: Exception? = null
            // Read only when zoomBbox is non-null, which happens only after getInitialValues
            // returned, so it is always set when used.
            lateinit var initValues: LocalRenderedTileLayer.InitialValues
            val initC = GeoPoint()
            val zoomBbox = withContext(Dispatchers.Default) {
                try {
                    initValues = layer.getInitialValues(this@AddLocalRenderedMapActivity, mapFile)
                    // Also fills initC, which later becomes the preview center.
                    layer.getBoundingBox(mapFile, initC)
                } catch (e: Exception) {
                    error = e
                    null
                }
            }

            // Three outcomes: bounds found, an exception (error dialog), or null bounds without an
            // exception, which shows nothing.
            if (null != zoomBbox) {
                bounds.union(zoomBbox)
                if (maxZoomLevel > 0) etMaxZoom.setText(maxZoomLevel.toString())
                updatePreview()

                val strgFolder = MapFileStorage.getRootStorageDir(this@AddLocalRenderedMapActivity)
                // The current time in milliseconds names the temporary cache folder below the
                // storage dir's tilecache folder.
                val guid = System.currentTimeMillis().toString()
                // removed again in onDestroy
                tempFile = File(File(strgFolder, "tilecache/"), guid)
                val renderParams = LocalRenderedTileLayer.InitConfig(
                    applicationContext as Application, mapFile.absolutePath, etLabel.text.toString(), strgFolder, guid,
                    ".jpg", zoomBbox, 0, 20, 256, null, null
                )
                // Uses the same render options from the layer factory that loadMapFile passed to
                // the compatibility check.
                renderParams.setRenderOptions(
                    MapSettings.getSpecifics(this@AddLocalRenderedMapActivity).getOptions()
                )
                layer.applyConfig(this@AddLocalRenderedMapActivity, renderParams, null)

                val tileSize = resources.getDimensionPixelSize(R.dimen.preview_map_size)
                val layerMinZoom = layer.minZoomLevel
                // Uses the map's own zoom level unless it is -1; otherwise the zoom that fits the
                // bounds into the preview size, plus one, but never below the layer's minimum; a
                // fit of 8 with layer minimum 5 gives 9.
                val suggestedMinZoomLevel = if (initValues.zoomLevel != -1)
                    initValues.zoomLevel
                else max(layerMinZoom, GeoUtils.getZoomLevelToFit(zoomBbox, tileSize, tileSize, 1f, 20, 256) + 1)

                etMinZoom.setText(suggestedMinZoomLevel.toString())

                val tcPara = TileMapPreviewFragment.InitConfig(
                    layer, initC.latitude, initC.longitude, suggestedMinZoomLevel, true, true, true
                ).apply {
                    showZoomControls = false
                    rootDir = renderParams.getCacheInfo()
                }

                // The preview opens at initC with the suggested min zoom and uses the temporary
                // cache info from renderParams.
                mapPreviewFragment.applyInitConfig(this@AddLocalRenderedMapActivity, tcPara)
                // A layer without a config view leaves the config group hidden; with one, this
                // activity becomes the callback that receives onPick and onSelected.
                layer.createView(this@AddLocalRenderedMapActivity, layoutInflater)?.apply {
                    groupRenderConfig.addView(this)
                    groupRenderConfig.visibility = View.VISIBLE
                    layer.configChangedListener = this@AddLocalRenderedMapActivity
                }
            } else if (error != null) {
                val alertDialog = DialogHelper.createErrorDialog(
                    getString(CommonStrings.error_title), error.errorMessageNonNullString()
                )
                // confirming the dialog closes the activity, see onActivityAction
                alertDialog.arguments?.putInt("action", 4711)
                DialogHelper.show(this@AddLocalRenderedMapActivity, alertDialog)
            }
        }
    }

    companion object {}


    /**
     * Filled by initLayer and passed to the database record by saveLayer, so initLayer must have
     * run first.
     */
    private val _bounds = BoundingBox()
    private val _viewState = ViewStateHolder()
    private var _mapSize: Point? = null
    private var _backgroundColor = 0
    /**
     * Stays at 15 when initLayer finds no zoom level from 5 to 20 that is fine enough.
     */
    private var _maxZoomLevel: Int = 15

    /**
     * Stores the rendered layer in the layer database and closes the activity when it was added.
     */
    private fun saveLayer(
        rml: LocalRenderedTileLayer,
        path: File,
        bgPathPrefix: String,
        label: String,
        triedMinZoom: Int,
        triedMaxZoom: Int
    ) {
        // Runs in lifecycleScope, so the save is cancelled if the activity is destroyed before it
        // completes.
        lifecycleScope.launch {
            val layerRecord = withContext(Dispatchers.IO) {
                val ctx = applicationContext
                // the database of the preview layer is not needed any longer
                val previewFolder = AppUtils.getLayerDatabaseFile(ctx, mapPreviewFragment.mapView.tiledMapLayer)
                if (previewFolder != null && previewFolder.exists()) {
                    try {
                        FileUtils.deleteRecursively(previewFolder)
                    } catch (e: IOException) {
                        ErrorLog.e(e)
                    }
                }
                val appCtx = applicationContext
                val tlSpecs = MapSettings.getSpecifics(appCtx)
                val db = LayerDatabase.getInstance(appCtx)
                // The layer is initialized again here only to get its info for the record;
                // rml.cleanup() afterwards releases it.
                val layerInfo = rml.initialize(appCtx, path, tlSpecs.getCacheRoot(appCtx)).info
                val author = rml.sourceInfo?.author

                db.insertRenderedLayer(
                    rml,
                    path,
                    bgPathPrefix,
                    true,
                    label,
                    rml.attribution ?: "",
                    _bounds,
                    triedMinZoom,
                    triedMaxZoom,
                    author,
                    layerInfo
                )
            }
            rml.cleanup()

            // Orientation is unlocked even when no record was created; the activity stays open in
            // that case.
            ScreenUtils.setOrientationLock(this@AddLocalRenderedMapActivity, false)

            if (layerRecord != null) {
                LayerChangeNotifier.notifyChange(
                    LayerChangeNotifier.Change.layerAdded(applicationContext, layerRecord)
                )
                finish()
            }
        }
    }

    /**
     * Initializes the layer and takes over its bounds, map size and background. The first zoom level
     * whose resolution is finer than the one of the map becomes the maximum zoom level.
     */
    private suspend fun initLayer(rml: LocalRenderedTileLayer, path: File, ctr: GeoPoint): BoundingBox? {
        lateinit var initValues: LocalRenderedTileLayer.RenderedMapInitValues
        var error: Exception? = null
        return withContext(Dispatchers.IO) {
            try {
                val ctx = applicationContext
                val tlSpecs = MapSettings.getSpecifics(ctx)
                initValues = rml.initialize(applicationContext, path, tlSpecs.getCacheRoot(ctx))
                _backgroundColor = initValues.backgroundColor
                // A file without bounds is treated as covering the whole world. The center of the
                // bounds is written into ctr, which the caller supplies.
                val bb2 = initValues.bounds ?: BoundingBox.world()
                bb2.getCenter(ctr)
                _bounds.set(bb2)
                _mapSize = initValues.mapSize
                val mapSize = _mapSize
                if (mapSize != null) {
                    val c1 = GeoPoint()
                    bb2.getNorthWestPoint(c1)
                    val c2 = GeoPoint()
                    bb2.getSouthEastPoint(c2)
                    val dHoriz = GeoUtils.distanceMeters(c1.latitude, c1.longitude, c1.latitude, c2.longitude)
                    val dVert = GeoUtils.distanceMeters(c1.latitude, c1.longitude, c2.latitude, c1.longitude)
                    // The coarser of the two axes decides. For example, 10,000 m over 2,000 px
                    // gives 5 m/px and 8,000 m over 1,000 px gives 8 m/px, so 8 m/px is used.
                    val metersPerPixel = Math.max(dHoriz / mapSize.x, dVert / mapSize.y)

                    // Checks zoom levels 5 to 20 with 256-pixel tiles and stops at the first whose
                    // meters per pixel at the center latitude is below the map's own, so zooming
                    // no further than that is still enough to show the map's full detail.
                    for (z in 5 until 21) {
                        if (_viewState.groundResolution(ctr.latitude, z, 256, 1f) < metersPerPixel) {
                            _maxZoomLevel = z
                            return@withContext bb2
                        }
                    }
                    return@withContext bb2
                }
                // Without a map size there is nothing to compare against, so the maximum zoom
                // level is set to 20.
                _maxZoomLevel = 20
                bb2
            } catch (e: Exception) {
                error = e
                // Any failure while initializing makes initLayer return null, and the fields keep
                // whatever they held before.
                null
            }
        }
    }
}
