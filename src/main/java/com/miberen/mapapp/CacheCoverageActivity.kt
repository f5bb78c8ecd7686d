/*
 * Shows a saved bulk-download block on a map preview. onCreate loads the block named by the "_id"
 * extra, finds its offline map layer, fits the preview fragment to the block's bounding box, draws
 * the box, track or route on it and fills the name and zoom labels. The fragment calls
 * onZoomChanged, which shows a warning whenever the preview zoom leaves the block's zoom range. If
 * the layer cannot be found, an error panel appears, and its button passes the block to a task run
 * through a LongRunningTaskController. That controller is created in each onResume and unbound in
 * onPause.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.BulkDownloadStore.BulkDownloadInfo
import app.bulkdownload.RouteRepository
import app.bulkdownload.TrackRepository
import app.res.ids.ResourceIdSetH
import res.ResStrings
import app.util.GeoUtils
import app.util.ScreenUtils
import app.util.ViewAnimations
import com.miberen.mapapp.lrt.DeleteBulkDownloadTask
import com.miberen.mapapp.lrt.LongRunningTaskController
import com.miberen.mapapp.ui.EdgeToEdge2
import kotlin.math.max

class CacheCoverageActivity : BaseLayoutActivity(), TileMapPreviewFragment.ZoomListener,
    LongRunningTaskController.ReadyListener {

    private var downloadController: LongRunningTaskController? = null
    private lateinit var mapPreviewFrag: TileMapPreviewFragment
    /**
     * Set in onCreate only after the id lookup succeeds. While it is null, onZoomChanged and the
     * resolve button do nothing.
     */
    private var currentBlock: BulkDownloadInfo? = null

    private lateinit var tvWarning: TextView
    private lateinit var errorContainer: View
    private lateinit var tvError: TextView
    private lateinit var btResolveError: Button

    private fun showError(t: String) {
        tvError.text = t
        errorContainer.visibility = View.VISIBLE
    }

    override fun onZoomChanged(newZoomLevel: Int) {
        currentBlock?.let {
            // The range is inclusive. With fromZoom 10 and toZoom 14, zoom 14 fades the warning
            // out and zoom 15 fades it in.
            if (newZoomLevel <= it.toZoom && newZoomLevel >= it.fromZoom) {
                ViewAnimations.fadeOut(this, tvWarning)
            } else {
                tvWarning.text = "${getString(ResourceIdSetH.zoomOutOfRange)} !"
                ViewAnimations.fadeIn(this, tvWarning)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIdBlockA.activityCacheCoverage)

        // The window insets are applied to the content root before edge-to-edge is turned on, and
        // only on devices the helper reports as supported.
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            val content = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdge2.applyInsets(content)

            enableEdgeToEdge()
        }

        mapPreviewFrag =
            supportFragmentManager.findFragmentById(ResourceIds.mapPreviewFragment) as TileMapPreviewFragment
        mapPreviewFrag.setMapVisible(false)
        val frag = mapPreviewFrag
        val bounds = ScreenUtils.getScreenBounds(this)
        // The longer screen side is used for both width and height when fitting. A 1080x2340
        // screen fits the box into a 2340 px square in either orientation.
        val screenSizePx = max(bounds.width(), bounds.height())

        val tvName: TextView = findViewById(ResourceIds.tvName)
        val tvZoom: TextView = findViewById(ResourceIds.tvZoom)
        tvWarning = findViewById(ResourceIds.tvWarning)
        errorContainer = findViewById(ResourceIds.errorContainer)
        tvError = findViewById(ResourceIds.tvError)
        btResolveError = findViewById(ResourceIds.btResolveError)

        btResolveError.setOnClickListener {
            currentBlock?.let { blk -> startDownload(blk) }
        }

        val extras = intent.extras
        if (extras != null && extras.containsKey("_id")) {
            val store = BulkDownloadStore.getInstance(this)
            // An id that is not in the store ends onCreate here, before initFromActivity or
            // applyInitConfig is called.
            val bulkDlInfo = store.getById(extras.getLong("_id")) ?: return
            currentBlock = bulkDlInfo

            val offlineMapProvider = store.getMapLayer(this, bulkDlInfo)
            // With no layer there is nothing to render tiles from. The code shows the error panel,
            // relabels the button, lets the fragment initialise itself and skips all bbox and
            // overlay work.
            if (offlineMapProvider == null) {
                btResolveError.setText(ResourceIdBlockE.resolveErrorLabel)
                val sb = StringBuilder(getString(ResStrings.error))
                sb.append("\n").append(getString(ResourceIdBlockE.layerMissingHint))
                showError(sb.toString())
                mapPreviewFrag.initFromActivity(this)
                return
            }

            // A block with no bbox returns before the preview is configured and before the labels
            // are filled.
            val bbox = bulkDlInfo.bbox ?: return
            val center = bbox.getCenter()

            // The zoom that fits the bbox into the square from screenSizePx is computed from the
            // block's baseScale, its toZoom and the layer's tile size.
            val initZoom = GeoUtils.getFittingZoomLevel(bbox, screenSizePx, screenSizePx, bulkDlInfo.baseScale, bulkDlInfo.toZoom, offlineMapProvider.tileSizePx)

            val initConfig = TileMapPreviewFragment.InitConfig(offlineMapProvider, center.latitude, center.longitude, initZoom, true, true, true)
            initConfig.showZoomAnimation = false

            frag.applyInitConfig(this, initConfig)

            // A null name becomes an empty first line. The type string then picks one overlay; any
            // other type gets no overlay and no second line.
            val sb = StringBuilder(bulkDlInfo.name ?: "")
            if ("bbox" == bulkDlInfo.type) {
                mapPreviewFrag.showBoundingBox(bbox)
            } else if ("track" == bulkDlInfo.type) {
                val track = TrackRepository.getInstance(this).getTrackData(bulkDlInfo.itemId)
                // A missing track skips drawing, but the "track" line is still appended; the track
                // name follows only when trackInfo exists.
                if (track != null) mapPreviewFrag.showTrack(track, false)

                sb.append("\n").append(getString(ResStrings.track))
                if (track?.trackInfo != null) {
                    sb.append(" ").append(track?.trackInfo?.name ?: "")
                }
            } else if ("route" == bulkDlInfo.type) {
                // The route points give both the bounding box and the drawn line. Null points skip
                // drawing only.
                RouteRepository.getInstance(this).getRoutePoints(bulkDlInfo.itemId)?.let { pts ->
                    mapPreviewFrag.showRoute(geo.BoundingBox.fromPointList(pts), pts)
                }

                // The route label is appended even when the route is null, with an empty name
                // after it.
                val route = RouteRepository.getInstance(this).getRoute(bulkDlInfo.itemId)
                sb.append("\n").append(getString(ResStrings.route))
                    .append(" ").append(route?.name ?: "")
            }

            tvName.text = sb.toString()
            // For fromZoom 10 and toZoom 14 this reads as the zoom-levels label followed by "10 -
            // 14".
            tvZoom.text =
                "${getString(ResourceIdBlockE.zoomLevels)} ${bulkDlInfo.fromZoom} - ${bulkDlInfo.toZoom}"

            supportActionBar?.subtitle = offlineMapProvider.getLocalizedName(this)
            return
        }

        // With no "_id" extra, the fragment initialises itself and no block is shown.
        mapPreviewFrag.initFromActivity(this)
    }

    override fun onPause() {
        super.onPause()

        // The controller is unbound here but not set to null. onResume then replaces it with a
        // fresh one.
        downloadController?.unbind()
    }

    override fun onServiceReady() {

    }

    override fun onResume() {
        super.onResume()

        // The controller is built on every resume, so startDownload has nothing to run through
        // until the first onResume.
        downloadController = LongRunningTaskController(this, null, this)
    }

    /**
     * A null block is ignored. Otherwise a DeleteBulkDownloadTask for the block runs through the
     * controller together with its UI.
     */
    private fun startDownload(blkDlInfo: BulkDownloadInfo?) {
        if (blkDlInfo != null) {
            val task = DeleteBulkDownloadTask(this, blkDlInfo, null)
            downloadController?.runTaskWithUi(this, supportFragmentManager, task, true)
        }
    }
}
