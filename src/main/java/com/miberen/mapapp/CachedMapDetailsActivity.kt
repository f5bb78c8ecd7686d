/*
 * Shows the stored details of one bulk download, looked up by the "blk_id" extra, and previews its
 * area on a map. onCreate fills the text views and configures the preview with the pack's layer,
 * centred on the box middle, at a zoom fitted to the screen. With no matching record, the layout
 * is left unfilled. The options menu opens the coverage view or a restart, both keyed by the
 * record id, and restart is shown only while the download is incomplete.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import app.bulkdownload.BulkDownloadStore
import app.util.DateFormatter
import app.util.GeoUtils
import app.util.UnitFormatter
import app.util.ScreenUtils
import com.miberen.mapapp.lrt.TileSizeEstimator
import com.miberen.mapapp.ui.EdgeToEdge2
import geo.GeoPoint
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

/**
 * Show details to a cache (bulk download) pack.
 */
class CachedMapDetailsActivity : BaseLayoutActivity() {

    /**
     * This is null when the intent had no id or the store had no record for it, and every UI step
     * in onCreate and the menu actions is then skipped.
     */
    private var cacheInfo: BulkDownloadStore.BulkDownloadInfo? = null
    private lateinit var bulkMan: BulkDownloadStore
    private val percentFormat = NumberFormat.getPercentInstance()
    /**
     * It rounds to at most three decimals with a dot separator whatever the device locale, e.g.
     * 47.12345 becomes "47.123".
     */
    private val coordFormat = DecimalFormat("##.###", DecimalFormatSymbols(Locale.US))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bulkMan = BulkDownloadStore.getInstance(this)
        // The default of -1 marks a missing extra, and the check below skips the lookup in that
        // case.
        val id = this.intent.getLongExtra("blk_id", -1)
        if (id != -1L) {
            cacheInfo = bulkMan.getById(id)
        }

        setContentView(ResourceIdBlockA.cached_map_details)
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            val contentRoot = findViewById<ViewGroup>(android.R.id.content)
            EdgeToEdge2.applyInsets(contentRoot)
            enableEdgeToEdge()
        }

        cacheInfo?.let { cacheInfo ->
            title = ""
            findViewById<TextView>(ResourceIds.tv_layer_name).text = cacheInfo.layerName
            findViewById<TextView>(ResourceIds.tv_date).text = DateFormatter.formatMillis(cacheInfo.timestamp)
            findViewById<TextView>(ResourceIds.tv_name).text = cacheInfo.name
            findViewById<TextView>(ResourceIds.tv_details).text = TileSizeEstimator.describeBlkDl(this, cacheInfo)
            val coverageTypeTV = findViewById<TextView>(ResourceIds.tv_coverage_type)
            findViewById<TextView>(ResourceIds.tv_zoom_levels).text = cacheInfo.fromZoom.toString() + " - " + cacheInfo.toZoom.toString()

            // One GeoPoint is reused for both corners, so with a null bbox the text prints
            // whatever values GeoPoint() starts with.
            val gp = GeoPoint()
            cacheInfo.bbox?.getNorthWestPoint(gp)
            var coordText = "N " + coordFormat.format(gp.latitude) + ", W " + coordFormat.format(gp.longitude)
            cacheInfo.bbox?.getSouthEastPoint(gp)
            coordText += "\nS " + coordFormat.format(gp.latitude) + ", E " + coordFormat.format(gp.longitude)
            findViewById<TextView>(ResourceIds.tv_bbox).text = coordText

            // Existing and freshly downloaded files both count as done, e.g. 40 downloaded plus 10
            // existing of 200 gives 0.25, shown as "50 / 200 (25%)". With filesOverall 0, the
            // double division yields NaN or Infinity instead of throwing.
            val filesRatio =
                (cacheInfo.filesDownloaded + cacheInfo.filesExisting).toDouble() / cacheInfo.filesOverall
            val filesText = percentFormat.format(filesRatio)
            findViewById<TextView>(ResourceIds.tv_files).text =
                "${cacheInfo.filesDownloaded + cacheInfo.filesExisting} / ${cacheInfo.filesOverall} ($filesText)"
            findViewById<TextView>(ResourceIds.tv_size).text = UnitFormatter.formatFileSize(this@CachedMapDetailsActivity, cacheInfo.sizeBytes)
            findViewById<TextView>(ResourceIds.tv_cache_path).text = cacheInfo.cachePath

            val mapPreviewFragment =
                supportFragmentManager.findFragmentById(ResourceIds.map_preview_fragment) as TileMapPreviewFragment

            mapPreviewFragment.setMapVisible(false)
            val startCenter = GeoPoint()
            cacheInfo.bbox?.getCenter(startCenter)
            // The zoom starts at fromZoom. With a bbox, it becomes the level that fits the box
            // into a square of the smaller screen side, clamped to fromZoom..toZoom, e.g. a fit of
            // 8 with range 10-16 gives 10.
            var z = cacheInfo.fromZoom
            cacheInfo.bbox?.let { bbox ->
                val screenSize = ScreenUtils.getScreenBounds(this)
                val mapDim = screenSize.height().coerceAtMost(screenSize.width())
                z = GeoUtils.getZoomLevelToFit(bbox, mapDim, mapDim).coerceAtLeast(cacheInfo.fromZoom).coerceAtMost(cacheInfo.toZoom)
            }


            // Without a resolvable layer, the preview gets no config and the coverage type line is
            // hidden.
            val layer = bulkMan.getMapLayer(this, cacheInfo)
            if (layer != null) {
                coverageTypeTV.text = getString(if (layer.isTiledOverlay) ResourceIdBlockE.overlay else ResourceIdBlockE.map)
                val config = TileMapPreviewFragment.InitConfig(layer, startCenter.latitude, startCenter.longitude, z, true)
                config.interactive = true
                config.tapZoomEnabled = true
                mapPreviewFragment.applyInitConfig(this, config)

                cacheInfo.bbox?.let {
                    mapPreviewFragment.showBoundingBox(it)
                }
            } else {
                coverageTypeTV.visibility = View.GONE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Item ids 1 and 2 are the ones matched in onOptionsItemSelected and onPrepareOptionsMenu.
        menu.add(0, 1, 0, ResourceIdBlockE.cache_coverage).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 2, 0, ResourceIdBlockE.restart).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With no record loaded, both items fall through to the superclass.
        cacheInfo?.let { cacheInfo ->
            when (item.itemId) {
                1 -> {
                    val intent = Intent(this, CacheCoverageActivity::class.java)
                    intent.putExtra("_id", cacheInfo.id)
                    startActivity(intent)
                    return true
                }

                2 -> {
                    val intent = Intent(this, BulkDownloadProgressActivity::class.java)
                    intent.putExtra("toRestart_blDlInfoId", cacheInfo.id)
                    startActivity(intent)
                    return true
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val restart = menu.findItem(2)
        val info = cacheInfo
        // Restart is offered only for a loaded record that is not yet complete.
        restart.isVisible = info != null && !info.isComplete
        return true
    }

    companion object
}
