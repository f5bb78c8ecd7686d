/*
 * Lets the user choose a zoom range for caching map tiles, either for a bounding box or along a
 * route or track, and shows how many tiles and how much storage that range needs. onCreate reads
 * the layers, bbox, start zoom and scale from the intent extras, builds the map fragment and wires
 * up the seek bar, radio buttons and buttons. onResume sets the initial high zoom and, in bbox
 * mode, runs the first estimate. Dragging the seek bar only updates the description and the map
 * preview; releasing it stores zoomEnd and recounts tiles in a coroutine. The download button
 * hands a BulkDownloadInfo to the progress screen.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import animres.DimenRes
import animres.ResStrings
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.LayerRepository
import coverage.TilePlanner
import com.miberen.mapapp.TrackType
import com.miberen.mapapp.lrt.LongRunningTaskController
import com.miberen.mapapp.ui.EdgeToEdge2
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.SegmentsSeekbar
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView
import app.ui.ConfirmDialog
import geo.MapBounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.DeviceUtils
import app.util.DownloadNotification
import app.util.ErrorLog
import app.util.FileUtils
import app.util.TileWalker
import app.util.UnitFormatter
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Specifying the zoom levels for a bulk download (cacheing)
 *
 */
class CacheMapSpecifyZoomActivity : BaseLayoutActivity(), LongRunningTaskController.ReadyListener,
    DownloadNotification.Listener, ConfirmDialog.ConfigDialogListener {

    /**
     * Assigned in onCreate only when a base layer was opened; being lateinit, reading it before
     * then throws.
     */
    private lateinit var cacheDir: File
    private var totalBytes = 0L
    private var freeBytes = 0L
    private var trackRecorder: LongRunningTaskController? = null
    private var networkStatus: DownloadNotification? = null

    /**
     * Taken from the intent extras and handed back unchanged when the bbox selection screen is
     * reopened.
     */
    private var trimBBox: RectF? = null

    /**
     * Free space in cacheDir, used as the limit for canFit; it stays 0 without a base layer, so
     * any positive estimate disables downloading.
     */
    private var availableBytes: Long = 0L

    private lateinit var description: TextView
    private lateinit var seekBar: SegmentsSeekbar
    private lateinit var lavTileCount: InlineLabelAndValueView
    private lateinit var lavSpaceNeeded: InlineLabelAndValueView
    private lateinit var lavFreeSpace: InlineLabelAndValueView
    private lateinit var lavNetwork: InlineLabelAndValueView
    private lateinit var cbOverwite: CheckBox
    private lateinit var rbBaseLayer: RadioButton
    private lateinit var rbTiledOverlay: RadioButton
    private lateinit var cancelButton: Button
    private lateinit var downloadButton: Button

    private lateinit var mapViewFragment: AnimatedMapViewFragment

    /**
     * Replaced in onCreate by the TrackType whose ordinal is passed as the "cacheMapType" extra.
     */
    internal var cacheMapType: TrackType = TrackType.BBox

    /**
     * Layer picked by the radio buttons and used by startBulkDownload; it starts as baseLayer at
     * the end of onCreate.
     */
    private var selectedLayer: TiledMapLayer? = null
    private var baseLayer: TiledMapLayer? = null
    private var overlayLayer: TiledMapLayer? = null
    internal var bbox: MapBounds? = null
    /**
     * Passed through from the extras into BulkDownloadInfo without change.
     */
    private var baseScale: Float = 0f

    private var zoomStart = 0
    /**
     * Written in onResume and on each seek bar release; the low end is never stored and is always
     * read live through lowZoom.
     */
    private var zoomEnd = 0
    private val lowZoom: Int
        get() = seekBar.valueLow

    /**
     * Its projection comes from the base layer in onCreate, and updateBBoxEstimate toggles its
     * enabled flag.
     */
    private val downloadState by lazy { TileWalker() }

    /**
     * Stays -1 when the "trackOrRouteId" extra is absent.
     */
    internal var trackOrRouteId: Long = -1L
    internal var routeOrTrack: TilePlanner? = null

    /**
     * Result of the last estimate: true when the bytes needed fit into availableBytes.
     */
    private var canFit: Boolean = true

    /**
     * In bbox mode this returns to the bbox selection screen; otherwise it closes this screen.
     */
    override fun showExitConfirmation() {
        openBBoxSelection()
    }

    override fun onServiceReady() {

    }

    override fun onNeutralButtonClicked(actionCode: Int) {
    }

    override fun onDialogCancelled(actionCode: Int) {
    }

    override fun updateNetworkInfo() {
        applicationContext?.let {
            lavNetwork.valueText = networkStatus?.getStatusText(it)
        }
    }

    override fun showNoNetwork() {
        lavNetwork.setValueText(ResStrings.noNetwork)
    }

    /**
     * Returns silently when no layer is selected. If the controller exists but reports not ready,
     * a toast is shown and the cached maps list opens instead. A null controller makes the
     * comparison false, so the download proceeds.
     */
    private fun startBulkDownload() {
        val selLayer = selectedLayer ?: return

        if (trackRecorder?.isServiceReady() == false) {
            Toast.makeText(this, ResourceIdBlockE.serviceNotReady, Toast.LENGTH_SHORT).show()
            val intent = Intent(this, CachedMapsListActivity::class.java)
            startActivity(intent)
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            val intent = Intent(this@CacheMapSpecifyZoomActivity, BulkDownloadProgressActivity::class.java)

            val bulkDlInfo = BulkDownloadStore.BulkDownloadInfo()
            // The low zoom is read from the seek bar, while the high zoom is the zoomEnd last
            // stored by onResume or onStopTracking.
            bulkDlInfo.fromZoom = lowZoom
            bulkDlInfo.toZoom = zoomEnd
            bulkDlInfo.baseScale = baseScale
            bulkDlInfo.layerId = selLayer.lastModified
            bulkDlInfo.layerUuid = selLayer.fallbackUrl

            // resolveBbox runs on the IO dispatcher; a null result keeps this screen open and
            // shows a toast.
            val bbox = withContext(Dispatchers.IO) { this@CacheMapSpecifyZoomActivity.loadBounds(bulkDlInfo) }
            if (bbox != null) {
                bulkDlInfo.bbox = bbox
                intent.putExtra("toStart_blDlInfo", bulkDlInfo)
                startActivity(intent)
                // Finishing after the progress screen starts removes this screen from the back
                // stack.
                finish()
            } else {
                Toast.makeText(this@CacheMapSpecifyZoomActivity, "Could not determine a bbox !!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Change layout to "Select bbox"
     */
    private fun openBBoxSelection() {
        // Only bbox mode opens the configured bbox activity, with the view action and the "bd_am"
        // extra; route and track modes simply finish.
        if (cacheMapType == TrackType.BBox) {
            applicationContext.let { ctx ->
                val intent = Intent(ctx, MapSettings.getSpecifics(ctx).getMapActivityClass())
                intent.action = Intent.ACTION_VIEW
                intent.putExtra("com.miberen.view.what", "bd_am")
                trimBBox?.let { intent.putExtra("trimBBoxState", it) }
                startActivity(intent)
            }
        } else {
            finish()
        }
    }

    /**
     * Bbox mode only moves the lower bound and keeps the user's thumbs. Route and track modes also
     * reset the thumbs to the full range: with maxZoomLevel 18 the high thumb goes to 17. The
     * upper bound is always maxZoomLevel.
     */
    private fun updateSeekBarRange(tml: TiledMapLayer) {
        if (cacheMapType == TrackType.BBox) {
            seekBar.minValue = tml.tileSize
        } else {
            seekBar.minValue = tml.tileSize
            seekBar.valueLow = tml.tileSize
            seekBar.valueHigh = tml.maxZoomLevel - 1
        }
        seekBar.maxValue = tml.maxZoomLevel

    }

    /**
     * Called during dragging. zoomTo is the value of the thumb being moved, so the map previews
     * that zoom. Bbox mode only zooms, while route mode also centres on the route's start point
     * when there is one.
     */
    private fun updateDescription(low: Int, high: Int, zoomTo: Int) {
        val txt = when (cacheMapType) {
            TrackType.BBox -> {
                mapViewFragment.applyZoom(zoomTo, 1f)
                getString(ResourceIdBlockE.bboxZoomRangeDescription, low, high)
            }

            else -> {
                routeOrTrack?.let { route ->
                    route.startPoint?.let { point ->
                        mapViewFragment.animateZoomAndCenter(zoomTo, point)
                    }
                }
                getString(ResourceIdBlockE.routeZoomRangeDescription, low, high)
            }
        }
        description.text = StringHelper.fromHtml(txt)
    }

    private fun updateEstimate(zoomLevelLow: Int, zoomLevelHigh: Int) {
        // Route and Track share the route counter; every other type, which here means BBox, counts
        // the bounding box.
        when (cacheMapType) {
            TrackType.Route -> updateRouteEstimate(zoomLevelLow, zoomLevelHigh)
            TrackType.Track -> updateRouteEstimate(zoomLevelLow, zoomLevelHigh)
            else -> updateBBoxEstimate(zoomLevelLow, zoomLevelHigh)
        }
    }

    /**
     * Returns without any change when there is no bbox. The seek bar and the download button stay
     * disabled while tiles are counted on the IO dispatcher, and the UI is only touched again if
     * the activity is still alive.
     */
    private fun updateBBoxEstimate(zoomStart: Int, zoomEnd: Int) {
        val bbox = this.bbox ?: return
        downloadState.setEnabled(false)
        seekBar.isEnabled = false
        DeviceUtils.setButtonEnabledState(downloadButton, false)

        description.text = StringHelper.fromHtml(getString(ResourceIdBlockE.bboxZoomRangeDescription, zoomStart, zoomEnd))

        CoroutineScope(Dispatchers.Main).launch {
            val count = withContext(Dispatchers.IO) {
                loadTileCount(bbox, zoomStart, zoomEnd)
            }
            if (DeviceUtils.isActivityAlive(this@CacheMapSpecifyZoomActivity)) {
                downloadState.setEnabled(true)
                applicationContext.let { ctx ->
                    seekBar.isEnabled = true
                    DeviceUtils.setButtonEnabledState(downloadButton, true)

                    // Groups digits with the default locale's separator, so 12345 becomes
                    // "12,345".
                    lavTileCount.valueText = String.format("%,d", count)

                    // The per-tile size comes from baseLayer.maxCacheSize, or 0 without a base
                    // layer. For example, 1,200 tiles × 20,000 bytes gives 24,000,000 bytes;
                    // against 10,000,000 available, canFit is false and a warning is shown.
                    val bytesNeeded = count * (baseLayer?.maxCacheSize?.toLong() ?: 0L)
                    lavSpaceNeeded.valueText = UnitFormatter.formatByteCount(ctx, bytesNeeded)
                    canFit = bytesNeeded <= availableBytes
                    lavSpaceNeeded.setWarning(!canFit)
                    // This runs after setButtonEnabledState(true), so canFit decides in the end
                    // whether the button accepts clicks.
                    downloadButton.isEnabled = canFit

                    // Rebuilds the options menu once the estimate is shown.
                    invalidateOptionsMenu()
                }
            } else {
                downloadState.setEnabled(true)
            }
        }
    }

    /**
     * Calculate the amount of needed tiles and space for the track or route per zoom level
     */
    private fun updateRouteEstimate(zoomStart: Int, zoomEnd: Int) {
        // Works like updateBBoxEstimate but counts tiles along the loaded route or track, and
        // leaves downloadState untouched.
        val routeOrTrack = this.routeOrTrack ?: return
        seekBar.isEnabled = false
        DeviceUtils.setButtonEnabledState(downloadButton, false)

        description.text = StringHelper.fromHtml(getString(ResourceIdBlockE.routeZoomRangeDescription, zoomStart, zoomEnd))

        CoroutineScope(Dispatchers.Main).launch {
            val count = withContext(Dispatchers.IO) {
                planTileCount(routeOrTrack, zoomStart, zoomEnd)
            }
            if (DeviceUtils.isActivityAlive(this@CacheMapSpecifyZoomActivity)) {
                applicationContext.let { ctx ->
                    seekBar.isEnabled = true
                    DeviceUtils.setButtonEnabledState(downloadButton, true)

                    lavTileCount.valueText = String.format("%,d", count)
                    val bytesNeeded = count * (baseLayer?.maxCacheSize?.toLong() ?: 0L)
                    lavSpaceNeeded.valueText = UnitFormatter.formatByteCount(ctx, bytesNeeded)
                    canFit = bytesNeeded <= availableBytes
                    lavSpaceNeeded.setWarning(!canFit)
                    downloadButton.isEnabled = canFit

                    invalidateOptionsMenu()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extras are read before setContentView because the view setup below uses baseLayer,
        // overlayLayer and bbox.
        intent.extras?.let { intentExtras ->
            val layerRepository = MapSettings.getSpecifics(this).getLegend(this)
            // The int must be a valid TrackType ordinal; any other value throws when the array is
            // indexed.
            if (intentExtras.containsKey("cacheMapType")) cacheMapType =
                TrackType.entries.toTypedArray()[intentExtras.getInt("cacheMapType")]
            if (intentExtras.containsKey("trackOrRouteId")) trackOrRouteId = intentExtras.getLong("trackOrRouteId")

            // Either key is enough to open a layer. A missing "tcId" reads as 0 through getLong's
            // default, and a missing UUID string gives a null UUID. UUID.fromString throws on a
            // malformed string.
            if (intentExtras.containsKey("tcId") || intentExtras.containsKey("baseLayerUUID")) {
                val tcId: Long = intentExtras.getLong("tcId")
                val uuidStr = intentExtras.getString("baseLayerUUID")
                val layerId = LayerRepository.LayerId(tcId, uuidStr?.let { UUID.fromString(it) })

                baseLayer = layerRepository.openTiledMapLayer(this, layerId)
                baseLayer?.projection?.let { proj ->
                    downloadState.projection = proj
                }
            }

            if (intentExtras.containsKey("overlayId") || intentExtras.containsKey("overlayUUID")) {
                val tcId: Long = intentExtras.getLong("overlayId")
                val uuidStr = intentExtras.getString("overlayUUID")
                val layerId = LayerRepository.LayerId(tcId, uuidStr?.let { UUID.fromString(it) })
                overlayLayer = layerRepository.openTiledMapLayer(this, layerId)
            }

            // The bbox stays null when the extra is absent, and the bbox estimate then returns
            // early.
            if (intentExtras.containsKey("bboxString")) bbox = MapBounds.parse(intentExtras.getString("bboxString"))
            if (intentExtras.containsKey("zoomStart")) zoomStart = intentExtras.getInt("zoomStart")
            if (intentExtras.containsKey("baseScale")) baseScale = intentExtras.getFloat("baseScale")

            // Null when the extra is absent.
            trimBBox = intentExtras.getParcelable("trimBBoxState")
        }

        setContentView(ResourceIdBlockA.cacheMapSpecifyZoom)
        val root: ViewGroup = findViewById(android.R.id.content)
        // Insets and edge-to-edge mode are applied only when EdgeToEdge2 reports support.
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(root)
            enableEdgeToEdge()
        }

        description = findViewById(ResourceIds.description)

        seekBar = findViewById(ResourceIds.seekBar)
        val stv = findViewById<SegmentsSeekbarTouchIndicatorView>(ResourceIds.seekBarIndicator)
        stv.hintText = getString(ResourceIdBlockE.zoomLevelHint)
        seekBar.indicatorView = stv

        // Two thumbs, so the low and high zoom are chosen separately.
        seekBar.mode = SegmentsSeekbar.SeekbarMode.LowAndHigh

        lavTileCount = findViewById(ResourceIds.lavTileCount)
        lavSpaceNeeded = findViewById(ResourceIds.lavSpaceNeeded)
        lavFreeSpace = findViewById(ResourceIds.lavFreeSpace)
        lavNetwork = findViewById(ResourceIds.lavNetwork)

        rbBaseLayer = findViewById(ResourceIds.rbBaseLayer)
        rbBaseLayer.isChecked = true
        rbBaseLayer.text = baseLayer?.getLocalizedName(this) ?: ""
        rbTiledOverlay = findViewById(ResourceIds.rbTiledOverlay)

        // A local copy lets the lambdas below capture a non-null overlay.
        val tiledOverlayTmp = overlayLayer
        if (tiledOverlayTmp != null) {
            rbTiledOverlay.text = tiledOverlayTmp.getLocalizedName(this)
            // Layer listeners exist only when there is an overlay. Each switch swaps the map
            // layer, resets the seek bar range and starts a new estimate. Without an overlay the
            // overlay button is hidden and the base layer stays selected.
            rbBaseLayer.setOnCheckedChangeListener { _, b ->
                val base = baseLayer
                if (b && base != null) {
                    selectedLayer = base
                    mapViewFragment.mapView.setTiledMapLayer(base)
                    updateSeekBarRange(base)
                    seekBar.invalidate()
                    updateEstimate(lowZoom, seekBar.valueHigh)
                }
            }
            rbTiledOverlay.setOnCheckedChangeListener { _, b ->
                if (b) {
                    selectedLayer = tiledOverlayTmp
                    mapViewFragment.mapView.setTiledMapLayer(tiledOverlayTmp)
                    updateSeekBarRange(tiledOverlayTmp)
                    seekBar.invalidate()
                    updateEstimate(lowZoom, seekBar.valueHigh)
                }
            }
        } else {
            rbTiledOverlay.visibility = View.GONE
        }

        cbOverwite = findViewById(ResourceIds.cbOverwrite)
        cbOverwite.visibility = View.GONE

        cancelButton = findViewById(ResourceIds.cancelButton)
        downloadButton = findViewById(ResourceIds.downloadButton)

        // The fragment is created only on the first launch; after recreation it is looked up by
        // the "map_frag" tag, which must match the tag used in add().
        mapViewFragment = if (savedInstanceState == null) {
            val frag = AnimatedMapViewFragment()
            val bundle = Bundle()
            baseLayer?.let { tmc ->
                bundle.putLong("layerId", tmc.lastModified)
                tmc.fallbackUrl?.let { bundle.putString("layerUUID", it) }
            }
            // The preview starts one level below zoomStart, but not below the layer's tileSize,
            // and ends one level above it, capped at maxZoomLevel. Both fall back to 0 without a
            // base layer.
            bundle.putDouble("zoomStart", max(baseLayer?.tileSize?.toDouble() ?: 0.0, (zoomStart - 1).toDouble()))
            bundle.putDouble("zoomEnd", min(zoomStart + 1, baseLayer?.maxZoomLevel ?: 0).toDouble())
            bbox?.getCenter()?.let { startPos ->
                bundle.putParcelable("startPos", startPos)
            }
            bundle.putFloat("rcradius", resources.getDimension(DimenRes.roundCornerRadius))
            frag.arguments = bundle

            supportFragmentManager.beginTransaction().add(ResourceIds.mapContainer, frag, "map_frag").commit()
            frag
        } else {
            supportFragmentManager.findFragmentByTag("map_frag") as AnimatedMapViewFragment
        }


        // Bbox mode masks the area at once. Route and track points load on the Default dispatcher,
        // and then the map zooms to them and estimates from tileSize to maxZoomLevel - 1, which
        // matches the range updateSeekBarRange sets for these modes.
        when (cacheMapType) {
            TrackType.BBox -> {
                bbox?.let {
                    mapViewFragment.showBboxWithMask(it)
                }
            }

            TrackType.Route, TrackType.Track -> {
                CoroutineScope(Dispatchers.Main).launch {
                    val route = withContext(Dispatchers.Default) {
                        loadItemPoints()
                    }
                    if (route != null) {
                        mapViewFragment.zoomToRoutePoints(route)
                        if (baseLayer != null) {
                            updateRouteEstimate(baseLayer!!.tileSize, baseLayer!!.maxZoomLevel - 1)
                        }
                    }
                }
            }
        }

        mapViewFragment.setMapLabel(getString(ResourceIdBlockE.mapLabel))

        // Drag callbacks stay cheap; the tile count runs only when tracking stops, and only then
        // is zoomEnd updated.
        seekBar.seekbarChangeListener = object : SegmentsSeekbar.SeekbarChangeListener {
            override fun onLowValueChanged(leftValue: Int) {
                updateDescription(leftValue, seekBar.valueHigh, leftValue)
            }

            override fun onHighValueChanged(rightValue: Int) {
                updateDescription(seekBar.valueLow, rightValue, rightValue)
            }

            override fun onStopTracking() {
                zoomEnd = seekBar.valueHigh
                updateEstimate(lowZoom, zoomEnd)
            }
        }

        cancelButton.setOnClickListener {
            finish()
        }

        // LocalRenderedTileLayer selections do nothing here. If the permission is not granted yet,
        // the request code 54546 comes back through onResultReceived, which starts the download.
        downloadButton.setOnClickListener {
            selectedLayer?.let { layer ->
                if (layer !is LocalRenderedTileLayer) {
                    if (DownloadNotification.checkPermission(this@CacheMapSpecifyZoomActivity, -1L, 54546)) {
                        startBulkDownload()
                    }
                }
            }
        }

        // The storage readings and the seek bar range are set only when a base layer was opened.
        selectedLayer = baseLayer
        selectedLayer?.let {
            cacheDir = AppUtils.getRootStorageDir(this)
            totalBytes = FileUtils.getBlockSize(cacheDir)
            freeBytes = FileUtils.getAvailableSpace(cacheDir)

            updateSeekBarRange(it)
            lavTileCount.valueText = ""

            availableBytes = FileUtils.getAvailableSpace(cacheDir)
            lavFreeSpace.valueText = UnitFormatter.formatByteCount(this, availableBytes)
        }

        // Only Route gets the title suffix; Track keeps the plain title.
        if (cacheMapType == TrackType.Route) {
            title = "${getString(ResourceIdBlockE.screenTitle)} (${getString(ResStrings.route)})"
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the id handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, ResStrings.optionsMenuTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                try {
                    // The target class name comes from a string resource and is loaded by
                    // reflection. A missing class is logged, and the item still counts as handled.
                    val clazz = Class.forName(getString(ResourceIdBlockE.optionsActivityClassName))
                    val intent = Intent(this, clazz)
                    startActivity(intent)
                } catch (cnfE: ClassNotFoundException) {
                    ErrorLog.logException(cnfE)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, which creates a new controller and notification listener each
        // time, so both are released here.
        trackRecorder?.unbind()
        networkStatus?.stop()
    }

    override fun onResume() {
        super.onResume()

        trackRecorder = LongRunningTaskController(this, null, this)
        networkStatus = DownloadNotification(this, this)
        networkStatus?.start()

        applicationContext.let { ctx ->
            lavNetwork.valueText = networkStatus?.getStatusText(ctx)
        }

        // In bbox mode, zoomStart 12 with maxZoomLevel 18 gives 13. Route and track modes use
        // maxZoomLevel - 1, which is 17 here, or 0 without a base layer.
        zoomEnd = if (cacheMapType == TrackType.BBox) {
            min(zoomStart + 1, baseLayer?.maxZoomLevel ?: 0)
        } else {
            (baseLayer?.maxZoomLevel ?: 1) - 1
        }

        // Enabled only when the range spans more than one level; zoomStart 18 with maxZoomLevel 18
        // gives zoomEnd 18, and the button stays disabled.
        DeviceUtils.setButtonEnabledState(downloadButton, zoomEnd > zoomStart)

        seekBar.valueHigh = zoomEnd
        // Route and track estimates are started in onCreate once the points have loaded, so only
        // bbox mode estimates here.
        if (cacheMapType == TrackType.BBox) {
            updateEstimate(lowZoom, zoomEnd)
        }
    }

    override fun onNetworkChanged() {
        applicationContext?.let { ctx ->
            lavNetwork.valueText = networkStatus?.getStatusText(ctx)
        }
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        // The same request code passed to checkPermission in the download button handler.
        if (actionCode == 54546) {
            startBulkDownload()
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
        //do nothing
    }

    companion object

}
