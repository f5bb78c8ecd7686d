/*
 * Turns an incoming Intent into a newly registered bulk download or a reloaded existing one, and
 * reports the outcome through a callback. handleIntent reads the extras and runs the database and
 * network work on the IO dispatcher inside a fresh Main-dispatched scope, then invokes the
 * callback on Main. addLayer inserts a record named by reverse geocoding, a track or a route, and
 * loadDownloadInfo fetches a record by id. Both update the exposed layer as a side effect.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.RouteRepository
import app.bulkdownload.TrackRepository
import geo.BoundingBox
import geo.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.search.NominatimReverseGeocoder
import app.util.ErrorLog
import app.util.HttpUtils

class DownloadLayerViewModel : ViewModel() {

    /**
     * Last start request parcelled into the intent; overwritten on every handleIntent call and
     * null when that extra is absent.
     */
    private var downloadInfo: BulkDownloadStore.BulkDownloadInfo? = null
    /**
     * Layer of the most recently added or loaded download; written from the IO dispatcher inside
     * handleIntent's coroutines.
     */
    var layer: TiledMapLayer? = null
        private set

    private val httpUtils = HttpUtils()

    /**
     * Returns null, leaving layer unchanged, when no record has the id, such as the -1 a failed
     * addLayer yields.
     */
    internal fun loadDownloadInfo(context: Context, id: Long): BulkDownloadStore.BulkDownloadInfo? {
        val repo = BulkDownloadStore.getOrCreate(context)
        return repo.getById(id)?.also { info ->
            layer = repo.getMapLayer(context, info)
        }
    }

    /**
     * Blocking HTTP call. Any failure (network, missing "address" object, malformed JSON) is
     * logged and yields null, as does a response without a body.
     */
    private fun lookupPlaceName(context: Context, gp: GeoPoint): String? {
        return try {
            val geocoder = NominatimReverseGeocoder(context)
            val params = geocoder.buildDefaultUrl(gp.latitude, gp.longitude)
            val res = httpUtils.fetch(params)
            res.result?.let { body ->
                val root = JSONObject(body)
                val addrObj = root.getJSONObject("address")
                NominatimReverseGeocoder.joinDistinct(addrObj, "county", "state", "country", "continent")
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
            null
        }
    }

    /**
     * The bbox centre's place name, or its formatted coordinates when lookup fails, becomes the
     * record name.
     */
    private fun resolveName(context: Context, bbox: BoundingBox): String {
        val center = bbox.getCenter()
        return lookupPlaceName(context, center) ?: MapAppHelper.createFormatter(context).formatPoint(center)
    }

    /**
     * Returns the inserted record's id, or -1 when there is no map layer, no bbox, an unknown
     * type, or an unknown track or route id; a null type counts as "bbox".
     */
    internal fun addLayer(context: Context, info: BulkDownloadStore.BulkDownloadInfo): Long {
        val repo = BulkDownloadStore.getOrCreate(context)
        val type = info.type ?: "bbox"

        return repo.getMapLayer(context, info)?.let { layer ->
            this@DownloadLayerViewModel.layer = layer
            // This return leaves addLayer itself, so a missing bbox gives -1 even though layer has
            // already been assigned.
            val bbox = info.bbox ?: return -1L
            when (type) {
                "bbox" -> repo.insert(
                    context,
                    type,
                    resolveName(context, bbox),
                    null,
                    layer,
                    bbox,
                    info.fromZoom,
                    info.toZoom,
                    info.baseScale
                )

                "track" -> TrackRepository.getOrCreate(context).getTrackById(info.itemId)?.let { track ->
                    repo.insert(
                        context,
                        type,
                        track.name,
                        null,
                        layer,
                        bbox,
                        info.fromZoom,
                        info.toZoom,
                        info.baseScale,
                        info.itemId
                    )
                } ?: -1L

                "route" -> RouteRepository.getOrCreate(context).getRoute(info.itemId)?.let { route ->
                    repo.insert(
                        context,
                        type,
                        route.name,
                        null,
                        layer,
                        bbox,
                        info.fromZoom,
                        info.toZoom,
                        info.baseScale,
                        info.itemId
                    )
                } ?: -1L

                else -> -1L
            }
        } ?: -1L
    }

    /**
     * Handles at most one request: a start request wins over a restart id when both are present,
     * and with neither the callback runs at once with two nulls.
     */
    fun handleIntent(
        act: Activity,
        intent: Intent,
        cb: (
        dlInfo: BulkDownloadStore.BulkDownloadInfo?,
        restartInfo: BulkDownloadStore.BulkDownloadInfo?
        ) -> Unit
    ) {
        downloadInfo = intent.getParcelableExtra("toStart_blDlInfo")
        val blDlInfoId = intent.getLongExtra("toRestart_blDlInfoId", -1L)

        val info = downloadInfo

        // Background work keeps the application context rather than the Activity, which may be
        // destroyed before it finishes.
        val appCtx = act.applicationContext

        when {
            info != null -> {
                // Removing the extra stops a later call with the same intent from inserting the
                // download a second time.
                intent.removeExtra("toStart_blDlInfo")

                // A standalone scope, not viewModelScope, so clearing the ViewModel does not
                // cancel this work.
                CoroutineScope(Dispatchers.Main).launch {
                    val dlInfo = withContext(Dispatchers.IO) {
                        // A failed insert returns -1, which loadDownloadInfo maps to null, so the
                        // callback then gets a null dlInfo.
                        addLayer(appCtx, info).let { ndlId ->
                            loadDownloadInfo(appCtx, ndlId)
                        }
                    }
                    cb(dlInfo, null)
                }
            }
            // -1 is the default returned when the restart extra is absent.
            blDlInfoId != -1L -> {
                CoroutineScope(Dispatchers.Main).launch {
                    val restartInfo = withContext(Dispatchers.IO) { loadDownloadInfo(appCtx, blDlInfoId) }
                    cb(null, restartInfo)
                }
            }
            else -> cb(null, null)
        }
    }
}
