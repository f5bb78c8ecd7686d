/*
 * Adds a map layer that is rendered from a local map file. initLayer reads the file's bounds, map
 * size and background, and it picks a maximum zoom level, writing these into the activity fields.
 * saveLayer later reads the stored bounds when it writes the layer to the layer database. Work on
 * files and the database runs on Dispatchers.IO, and the activity is finished only after the new
 * layer record has been reported through LayerChangeNotifier.
 */
package com.miberen.mapapp

import android.graphics.Point
import androidx.lifecycle.lifecycleScope
import app.util.ErrorLog
import app.util.FileUtils
import app.util.GeoUtils
import app.util.ScreenUtils
import geo.BoundingBox
import geo.GeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.bulkdownload.LayerDatabase
import java.io.File
import java.io.IOException

/**
 * Adds a local map layer that is rendered from a map file.
 */
class AddLocalRenderedMapActivity : FullScreenActivity() {

    private lateinit var mapPreviewFragment: TileMapPreviewFragment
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
        rml: RenderedMapLayer,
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
                val previewFolder = AppUtils.getLayerDatabaseFile(ctx, mapPreviewFragment.getMapView().tiledMapLayer)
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
    private suspend fun initLayer(rml: RenderedMapLayer, path: File, ctr: GeoPoint): BoundingBox? {
        lateinit var initValues: RenderedMapInitValues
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
                    bb2.getNorthWest(c1)
                    val c2 = GeoPoint()
                    bb2.getSouthEast(c2)
                    val dHoriz = GeoUtils.distanceMeters(c1.latitude, c1.longitude, c1.latitude, c2.longitude)
                    val dVert = GeoUtils.distanceMeters(c1.latitude, c1.longitude, c2.latitude, c1.longitude)
                    // The coarser of the two axes decides. For example, 10,000 m over 2,000 px
                    // gives 5 m/px and 8,000 m over 1,000 px gives 8 m/px, so 8 m/px is used.
                    val metersPerPixel = Math.max(dHoriz / mapSize.x, dVert / mapSize.y)

                    // Checks zoom levels 5 to 20 with 256-pixel tiles and stops at the first whose
                    // meters per pixel at the center latitude is below the map's own, so zooming
                    // no further than that is still enough to show the map's full detail.
                    for (z in 5 until 21) {
                        if (_viewState.getMetersPerPixel(ctr.latitude, z, 256) < metersPerPixel) {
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
