/*
 * Loads a stored track by id, publishes it and its aggregated form as Compose state, and works out
 * the map centre and zoom that fit the track on screen. refreshOverlay then redraws the map
 * overlay either as the full route or as a simplified copy of its first segment, depending on
 * scaleUnit. loadScaleBar must finish first, since it fills the private route and overlay copies
 * that refreshOverlay reads. setMapView must also be called, or no drawing happens.
 */
package com.miberen.mapapp.jpc

import android.content.Context
import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.bulkdownload.TrackRepository
import app.overlay.TrackOverlay
import app.util.GeoUtils
import app.util.PointReducer
import app.util.ScreenUtils
import androidx.core.content.ContextCompat
import com.miberen.mapapp.AppColors
import geo.AggregatedTrack
import geo.GeoPoint
import geo.Track
import geo.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.BoolResources

class ScaleBarViewModel : ViewModel() {

    /**
     * Each level's dp is the tolerance passed to PointReducer.simplify. None means the original
     * route is shown.
     */
    enum class ScaleLevel(val dp: Float) {
        None(0f),
        DP1(2.5f),
        DP2(5f),
        DP3(7.5f);

        fun label(ctx: Context): String {
            return when (this) {
                None -> "None"
                DP1, DP2, DP3 -> "${dp}m"
            }
        }
    }

    val scaleUnit = mutableStateOf(ScaleLevel.None)

    val routeState = mutableStateOf<Track?>(null)
    /**
     * Private copy that refreshOverlay reads. It is set as soon as loading returns, even to null.
     */
    private var route: Track? = null

    val overlayState = mutableStateOf<AggregatedTrack?>(null)
    private var overlay: AggregatedTrack? = null

    val scaleBarState = mutableStateOf<Pair<GeoPoint, Int>?>(null)

    private var overlayColor: Int = Color.RED

    /**
     * Main-thread scope, so state writes after withContext land on the main thread. It is
     * cancelled in onCleared.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private var mapView: TrackOverlay? = null

    private fun setRoute(route: Track?) {
        this.route = route
    }

    private fun setOverlay(overlay: AggregatedTrack?) {
        this.overlay = overlay
    }

    /**
     * With a level other than None, this returns at once if no route is loaded. Otherwise it
     * simplifies off the main thread and publishes the result. With None, it restores the stored
     * overlay and route colour.
     */
    fun refreshOverlay() {
        if (scaleUnit.value != ScaleLevel.None) {
            val route = this.route ?: return

            val routeRequest = PointReducer(PointReducer.Strategy.Default(), TrackPoint(0.0, 0.0))

            scope.launch {
                val result = withContext(Dispatchers.Default) {

                    // Reduce the points of the first segment using the selected level

                    val ll = routeRequest.simplify(scaleUnit.value.dp, route.segments.first().points)
                    val tmpRoute = Track()

                    Track.TrackSegment().apply {
                        points = ll
                        tmpRoute.segments.add(this)
                    }

                    // The map view is UI, so drawing switches back to Main inside the Default
                    // block.
                    withContext(Dispatchers.Main) {
                        mapView?.apply {
                            clearTracks()
                            addTrack(tmpRoute, Color.RED)
                        }
                    }

                    AggregatedTrack(tmpRoute)
                }

                overlayState.value = result
            }

            return
        }

        // redraw original route on the map view

        mapView?.apply {
            clearTracks()
            // routeState is set only at the end of loadScaleBar, so before then this passes null.
            addTrack(routeState.value, overlayColor)
        }

        overlayState.value = overlay
    }

    fun getMapView(): TrackOverlay? {
        return mapView
    }

    fun setMapView(mapView: TrackOverlay?) {
        this.mapView = mapView
    }

    fun loadScaleBar(ctx: Context, trackId: Long) {
        overlayColor = ContextCompat.getColor(ctx, AppColors.routeColor)

        val repo = TrackRepository.getInstance(ctx)

        scope.launch {
            val routeRes = withContext(Dispatchers.IO) {
                repo.getTrackData(trackId)
            }

            // A null result leaves route null, which makes refreshOverlay return early.
            setRoute(routeRes)

            if (routeRes != null) {
                val overlayRes = withContext(Dispatchers.Default) {
                    AggregatedTrack(routeRes)
                }

                setOverlay(overlayRes)

                overlayState.value = overlayRes
            }

            // With no track there is no bbox, and the published centre/zoom pair becomes null.
            val scaleBarState = withContext(Dispatchers.IO) {
                val bbox = routeRes?.getBbox()

                if (bbox != null) {
                    val screenBounds = ScreenUtils.getScreenBounds(ctx)
                    val expandScreenBounds = ctx.resources.getBoolean(BoolResources.expandScreenBounds)

                    // The zoom is chosen so that the bbox fits the screen's pixel width and
                    // height.
                    val zoom = GeoUtils.Geometry.findZoomLevel(
                        bbox,
                        screenBounds.width(),
                        screenBounds.height()
                    )

                    bbox.getCenter() to zoom

                } else null
            }

            // Route and centre/zoom are published together, after the overlay.
            this@ScaleBarViewModel.routeState.value = routeRes
            this@ScaleBarViewModel.scaleBarState.value = scaleBarState
        }
    }

    /**
     * Cancelling stops pending loads from writing state after the ViewModel is cleared.
     */
    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }
}
