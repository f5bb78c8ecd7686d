/*
 * Shows a status panel over the map for the current tiled layer. It shows a spinner while tile
 * requests are pending and a no-data note when the zoom level is outside the layer's range or the
 * visible area misses the layer's bounds. It is hidden otherwise. A main-thread handler polls once
 * a second, starting from onActivityCreated and re-posting itself until onDestroy removes the
 * pending message. Each poll feeds applyState, which acts only on changes, fading the panel in or
 * out. Tapping the panel in a no-data state opens a confirmation dialog.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.AProgressbar
import geo.BoundingBox
import res.CommonStrings
import app.ui.ConfirmDialog
import app.util.DialogHelper
import app.util.ViewAnimations

class MapStatusFragment : Fragment() {

    enum class LoadState {
        NOT_VISIBLE, NO_DATA_AT_GIVEN_ZOOM, NO_DATA_AT_GIVEN_BOUNDS, LOADING_TILES
    }

    private lateinit var rootView: View
    private lateinit var tvTitle: TextView
    private lateinit var tvNote: TextView
    private lateinit var tvZoomLevels: TextView
    private lateinit var progressbar: AProgressbar

    private var mapView: MapView? = null

    private var tiledOverlay: TiledMapLayer? = null

    private var handler: Handler? = StateHandler()

    /**
     * Tracks what the panel currently shows. It starts as NOT_VISIBLE to match the root view being
     * created GONE.
     */
    private var state = LoadState.NOT_VISIBLE

    private fun getTileMapView(): ScreenTileMapView2 {
        return (activity as TileMapActivity).getMapView() as ScreenTileMapView2
    }

    private fun setNoteIcon(view: TextView, @DrawableRes resId: Int) {
        view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
    }

    /**
     * Because of the change guard, repeated polls in the same state do not reset the texts or
     * restart animations. For example, LOADING_TILES to NOT_VISIBLE fades the panel out, and
     * NOT_VISIBLE to LOADING_TILES shows the spinner and then fades the panel in.
     */
    private fun applyState(newState: LoadState) {
        if (state != newState) {
            when (newState) {
                LoadState.NO_DATA_AT_GIVEN_ZOOM -> {
                    progressbar.visibility = View.GONE
                    tvZoomLevels.visibility = View.VISIBLE
                    setNoteIcon(tvNote, DrawableIds.ic_no_data)
                    tvNote.setText(ResourceIdBlockE.no_data_note)
                }
                LoadState.NO_DATA_AT_GIVEN_BOUNDS -> {
                    progressbar.visibility = View.GONE
                    tvZoomLevels.visibility = View.GONE
                    setNoteIcon(tvNote, DrawableIds.ic_no_data)
                    tvNote.setText(ResourceIdBlockE.no_data_note)
                }
                LoadState.LOADING_TILES -> {
                    progressbar.visibility = View.VISIBLE
                    tvZoomLevels.visibility = View.GONE
                    setNoteIcon(tvNote, DrawableIds.ic_loading)
                    tvNote.setText(CommonStrings.loading)
                }
                LoadState.NOT_VISIBLE -> {
                    ViewAnimations.fadeOut(context, rootView)
                }
            }
            // the view was hidden before, so bring it back
            if (state == LoadState.NOT_VISIBLE) {
                ViewAnimations.fadeIn(context, rootView)
            }

            state = newState
        }
    }

    /**
     * Returns early when the fragment is not attached. A null layer leaves the labels and the
     * tracked overlay unchanged.
     */
    fun updateLayerInfo(layer: TiledMapLayer?) {
        val ctx = context ?: return

        if (layer != null) {
            tvTitle.text = layer.getLocalizedName(ctx)
            tvZoomLevels.text = formatZoomRange(layer)
            tiledOverlay = layer
        }
    }

    /**
     * For a layer with zoom levels 5 to 16 this gives "(5 - 16)".
     */
    private fun formatZoomRange(layer: TiledMapLayer): String {
        return StringBuilder().apply {
            append('(')
            append(layer.minZoomLevel)
            append(" - ")
            append(layer.maxZoomLevel)
            append(')')
        }.toString()
    }

    /**
     * Only the two no-data states open the dialog, each with its own action code. A tap in any
     * other state does nothing.
     */
    private fun onRootClicked(v: View) {
        when (state) {
            LoadState.NO_DATA_AT_GIVEN_ZOOM, LoadState.NO_DATA_AT_GIVEN_BOUNDS -> {
                val dialog = ConfirmDialog()
                val args = Bundle()
                args.putString("title", getString(ResourceIdBlockE.no_data_title))
                args.putString(
                    "msg",
                    getString(ResourceIdBlockE.no_data_msg)
                )
                args.putString("bt.pos.txt", getString(ResourceIdBlockE.no_data_bt_pos))
                args.putString("bt.neg.txt", getString(ResourceIdBlockE.no_data_bt_neg))
                args.putInt(
                    "action",
                    if (state == LoadState.NO_DATA_AT_GIVEN_BOUNDS) 623476 else 623477
                )

                dialog.arguments = args

                DialogHelper.showDialog(activity, dialog)
            }
            else -> {
            }
        }
    }

    /**
     * The first poll is sent only after mapView is set, because handleMessage does nothing until
     * mapView is non-null.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mapView = getTileMapView()

        findTiledOverlay()?.let {
            tiledOverlay = it
        }

        handler?.sendEmptyMessage(0)
    }

    private fun findTiledOverlay(): TiledMapLayer? {
        return getTileMapView().tiledOverlay
    }

    /**
     * The panel starts hidden, and the handler decides when to show it. The title and zoom range
     * are filled in here if the map already has an overlay.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(LayoutRes.map_status_fragment, container, false)
        rootView.visibility = View.GONE

        tvTitle = rootView.findViewById(ResourceIds.tv_title)
        tvNote = rootView.findViewById(ResourceIds.tv_note)
        tvZoomLevels = rootView.findViewById(ResourceIds.tv_zoom_levels)
        progressbar = rootView.findViewById(ResourceIds.progressbar)

        val tileMapView = (activity as TileMapActivity?)?.getMapView() as ScreenTileMapView2?
        tileMapView?.tiledOverlay?.let {
            val ctx = requireContext()
            tvTitle.text = it.getLocalizedName(ctx)
            tvZoomLevels.text = formatZoomRange(it)
        }

        rootView.setOnClickListener { onRootClicked(it) }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        tiledOverlay = null
        handler?.removeMessages(0)
        handler = null
    }

    /**
     * Only the title text is saved. The state and visibility are worked out again by the polling.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", tvTitle.text.toString())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            if (it.containsKey("title")) {
                tvTitle.text = it.getString("title")
            }
        }
    }

    private inner class StateHandler : Handler(Looper.getMainLooper()) {

        private val tileChecker = BoundingBox()

        /**
         * Only OobTiledMapLayer layers are checked against their bounds. Any other layer is never
         * treated as out of bounds. The same tileChecker box is reused on every poll to receive
         * the visible area.
         */
        private fun isOutOfBounds(): Boolean {
            return when (val curTileSource = tiledOverlay) {
                is OobTiledMapLayer -> {
                    mapView!!.getVisibleBox(tileChecker)
                    return !tileChecker.intersects(curTileSource.computeBounds())
                }
                else -> false
            }
        }

        /**
         * The checks run in order: zoom range first, then bounds, then pending tile requests. So
         * at zoom 3 with a range of 5..16 the panel shows NO_DATA_AT_GIVEN_ZOOM even when the view
         * is also out of bounds. If no overlay is tracked yet, this poll only picks up the map's
         * overlay, and it is evaluated on the next poll.
         */
        override fun handleMessage(msg: Message) {
            mapView?.let { mapView ->
                tiledOverlay?.let {
                    val zl = mapView.zoomLevel
                    if (zl in it.minZoomLevel..it.maxZoomLevel) {

                        when {
                            isOutOfBounds() -> {
                                applyState(LoadState.NO_DATA_AT_GIVEN_BOUNDS)
                            }
                            mapView.pendingRequestsCount > 0 -> {
                                applyState(LoadState.LOADING_TILES)
                            }
                            else -> {
                                applyState(LoadState.NOT_VISIBLE)
                            }
                        }
                    } else {
                        applyState(LoadState.NO_DATA_AT_GIVEN_ZOOM)
                    }
                } ?: run {
                    tiledOverlay = mapView.tiledOverlay
                }
            }

            // Re-posts itself every second whether or not a map or overlay was available, so
            // polling keeps going until onDestroy removes the message.
            sendEmptyMessageDelayed(0, 1000L)
        }
    }

    companion object
}
