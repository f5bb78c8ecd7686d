/*
 * Shows a map in a dialog where the user drags a bounding box overlay. On confirmation, the dialog
 * hands the box to the parent fragment manager as a fragment result under the request key from its
 * arguments. Setup runs in stages. onCreate reads the key, and onCreateView binds views and
 * listeners. onActivityCreated prefetches the default tile cache info and only then initializes
 * the map. Finally, the callback's onMapViewAttached creates and adds the overlay. Until that last
 * stage bboxOverlay is null, which is why the set button and checkbox reach it through safe calls.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import app.overlay.TrimBBoxOverlay
import app.projection.Projection
import app.ui.BaseDialogFragment
import app.util.DeviceUtils
import com.miberen.mapapp.ui.SMZoomControls

/**
 * Dialog to manually define a bounding box.
 *
 */
class MapBBoxDialogFragment : BaseDialogFragment() {

    private lateinit var mapView: ScreenTileMapView2
    private lateinit var zoomCtrls: SMZoomControls
    private lateinit var tvText: TextView
    private lateinit var progressContainer: View
    private var mapReady: Boolean = false
    private var bboxOverlay: TrimBBoxOverlay? = null
    private lateinit var btSet: Button
    private var requestKey: String? = null
    private lateinit var cbShowBBoxOverlay: CheckBox

    /**
     * Receives map events. Only zoom changes, view attachment and touch moves do anything here;
     * the other events are ignored or reported as not handled.
     */
    private val mapCallback = object : TileMapViewCallback {
        override fun onZoomLevelChanged(zoom: Int) {
            updateZoomControls(zoom)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return false
        }

        override fun onMapViewAttached(view: MapView) {
            val res = this@MapBBoxDialogFragment.resources

            bboxOverlay = TrimBBoxOverlay(
                res.getDimensionPixelSize(DimenR.bboxLineWidth), // the frame's line width comes first
                0x66000000,
                0xFF3333CC.toInt(),
                res.getDimension(DimenR.bboxHandleSize)
            ).also {
                mapView.addOverlay(it)
            }

            this@MapBBoxDialogFragment.mapReady = true
        }

        override fun onHeadingChanged(heading: Float) {
        }

        override fun onTouchMove(e: MotionEvent): Boolean {
            // While the overlay is hidden, the move is left to the map. Otherwise the overlay
            // decides whether it consumes the move.
            if (!bboxOverlay!!.isVisible) return false

            return this@MapBBoxDialogFragment.bboxOverlay!!.handleTouch(e, mapView)

        }

        override fun onTouchEnd(event: MotionEvent) {
        }

        override fun onLongPress(x: Float, y: Float): Boolean {
            return false
        }

        override fun onOverzoomChanged(overzoom: Float) {
        }

        override fun onProjectionChanged(newProjection: Projection) {
        }

    }

    /**
     * Returns early while the map has no tiled layer. Zoom in is allowed only below the layer's
     * maximum and zoom out only above its minimum, so with a range of 2 to 18, level 18 disables
     * zoom in alone.
     */
    private fun updateZoomControls(zl: Int) {
        val tlm = mapView.tiledMapLayer ?: return
        zoomCtrls.setIsZoomInEnabled(zl < tlm.maxZoomLevel)
        zoomCtrls.setIsZoomOutEnabled(zl > tlm.minZoomLevel)
        zoomCtrls.setZoomLevel(zl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            requestKey = args.getString("reqKey", null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        dlg.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dlg
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(LayoutIds.dialogMapBBox, container, false)

        mapView = v.findViewById(ResourceIds.mapview)
        mapView.setShowZoomAnimation(false)
        zoomCtrls = v.findViewById(ResourceIds.zoomCtrls)

        tvText = v.findViewById(ResourceIds.tvText)

        progressContainer = v.findViewById(ResourceIds.progressContainer)
        btSet = v.findViewById(ResourceIds.btSet)
        // The result is sent only when the overlay exists and a request key was given, but the
        // dialog is dismissed in every case.
        btSet.setOnClickListener {
            val ebbox = bboxOverlay?.bounds
            if (ebbox != null) {
                requestKey?.also { reqKey ->
                    val b = Bundle()
                    b.putParcelable("bbox", ebbox)

                    parentFragmentManager.setFragmentResult(reqKey, b)
                }
            }

            dismiss()
        }

        cbShowBBoxOverlay = v.findViewById(ResourceIds.cbShowBBoxOverlay)
        // Checking the box shows the overlay and enables the set button, and unchecking reverses
        // both. The redraw request makes the change visible at once.
        cbShowBBoxOverlay.setOnCheckedChangeListener { _, isChecked ->
            btSet.isEnabled = isChecked
            bboxOverlay?.isVisible = isChecked
            mapView.postRedraw()
        }

        zoomCtrls.onZoomClickListener = object : SMZoomControls.OnZoomClickListener {
            override fun onZoomInClick() {
                // The controls are refreshed only when the zoom actually changed, using the level
                // the map now reports.
                if (mapView.zoomIn(null)) {
                    this@MapBBoxDialogFragment.updateZoomControls(mapView.zoomLevel)
                }
            }

            override fun onZoomOutClick() {
                if (mapView.zoomOut(null)) {
                    this@MapBBoxDialogFragment.updateZoomControls(mapView.zoomLevel)
                }
            }

            override fun onZoomLongClick(): Boolean {
                return false
            }

            override fun onZoomLevelClick() {
            }

        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Releases the map and stops tile loading together with the view.
        mapView.destroyMap()
        mapView.stopTileLoading()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val ctx = requireContext()

        val rootDir = AppUtils.getRootStorageDir(ctx)
        val dftTCInfo = AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo()
        // Map setup waits for this prefetch. The listener either initializes the map with the
        // loaded layer or shows the error message, and it hides the progress view in both cases.
        dftTCInfo.prefetch(ctx, object : TiledMapLayer.TileLoadListener {
            override fun onTileLoaded(tcInfo: TiledMapLayer, message: String?) {
                val a = activity
                // The prefetch may finish after the activity is gone, so the map is initialized
                // only while that activity is still alive.
                if (a != null && DeviceUtils.isActivityAlive(a)) {
                    mapView.initialize(
                        a,
                        rootDir,
                        tcInfo,
                        mapCallback,
                        1.toDouble(),
                        1.toDouble(),
                        2
                    )
                }
                progressContainer.visibility = View.GONE
            }

            override fun onTileError(
                tcInfo: TiledMapLayer,
                errCode: TiledMapLayer.TileLoadListener.LoadError,
                message: String?
            ) {
                progressContainer.visibility = View.GONE
                tvText.text = message
                tvText.visibility = View.VISIBLE

            }

        })
    }

    companion object
}
