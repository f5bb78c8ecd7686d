/*
 * Shows a panel over the map activity with a zoom slider and, when the map draws its background, a
 * base-scale slider, and applies each user drag to the activity at once. A snapshot of zoom level
 * and base scale taken on first creation is the undo target; the undo button fades in once a drag
 * ends and restores that snapshot. onActivityCreated swaps the activity's toolbar and controls,
 * and onDestroyView swaps them back. The snapshot, the initial scale and the zoom range survive
 * recreation through the saved-instance bundle.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.ViewAnimations
import com.miberen.mapapp.ui.SeekBarHelper

/**
 * Fragment to set the zoom level and choosing the value from a slider.
 */
class ZoomUndoFragment : Fragment() {

    /**
     * Zoom and scale that undo returns to; set in onCreate from the live map or from the saved
     * bundle.
     */
    private var zoomUndoState: ZoomUndoState? = null

    private var zoomController: SeekBarHelper.SeekBarBinding? = null

    private lateinit var zoomMinTV: TextView
    private lateinit var zoomMaxTV: TextView
    private lateinit var zoomValTV: TextView
    private lateinit var zoomSB: SeekBar

    private lateinit var scaleContainer: View
    private lateinit var scaleMinTV: TextView
    private lateinit var scaleMaxTV: TextView
    private lateinit var scaleValTV: TextView
    private lateinit var scaleSB: SeekBar

    private lateinit var undoButton: ImageButton

    private var scaleController: SeekBarHelper.SeekBarBinding? = null
    /**
     * Initial base scale that seeds the scale slider and its label; later slider moves do not
     * change it.
     */
    private var baseScale = 0f

    /**
     * Slider range, read from the tiled map layer (0 when it is null) on a fresh start and from
     * the bundle after recreation.
     */
    private var zoomMin = 0
    private var zoomMax = 0

    /**
     * True while the undo button is shown, so repeated drags fade it in only once.
     */
    private var undoPending = false

    private fun updateScaleLabel(scale: Float) {
        // For example, 1.5 is shown as 1.5x.
        scaleValTV.text = "${scale}x"
    }

    private fun showUndoHint() {
        if (!undoPending) {
            ViewAnimations.fadeIn(activity, undoButton)
            undoPending = true
        }
    }

    /**
     * Runs after onCreate and onCreateView, so zoomUndoState and the lateinit views are already
     * set here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val ta = activity as TileMapActivity
        ta.setupZoomUndoToolbar()
        ta.hideZoomControls()
        ta.showNorthUpButton()
        ta.hideDatafields()

        val mapView = ta.mapView

        if (null == savedInstanceState) {
            val tml = mapView.tiledMapLayer
            zoomMin = tml?.minZoomLevel ?: 0
            zoomMax = tml?.maxZoomLevel ?: 0
        } else {
            zoomMin = savedInstanceState.getInt(BKEY_ZOOM_MIN)
            zoomMax = savedInstanceState.getInt(BKEY_ZOOM_MAX)
        }

        val sbHelper = SeekBarHelper

        // Scale 1 keeps the zoom slider on whole levels; it starts at the map's current zoom.
        zoomController = sbHelper.bind(
            seekBar = zoomSB,
            minValue = zoomMin.toFloat(),
            maxValue = zoomMax.toFloat(),
            scale = 1f,
            initialValue = mapView.zoomLevel.toFloat()
        )

        zoomSB.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags act here; programmatic progress changes are ignored.
                if (fromUser) {
                    zoomController?.let { b ->
                        val newZl = b.value.toInt()
                        // Levels below uniqueTileZoomLevel are skipped, so the label and map stay
                        // at the last accepted level.
                        if (newZl >= mapView.uniqueTileZoomLevel) {
                            zoomValTV.text = newZl.toString()
                            ta.applyZoomLevel(newZl)
                            mapView.invalidate()
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // nothing to do here
            }

            // Releasing the slider reveals the undo button.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                showUndoHint()
            }
        })

        zoomMinTV.text = zoomMin.toString()
        zoomMaxTV.text = zoomMax.toString()
        zoomValTV.text = mapView.zoomLevel.toString()

        // The scale slider is shown and wired only when the map draws its background; otherwise
        // its container is removed from layout with GONE.
        val hasCustomScale = mapView.isDrawBackground
        scaleContainer.visibility = if (hasCustomScale) View.VISIBLE else View.GONE
        if (hasCustomScale) {
            scaleMinTV.text = "1.0"
            scaleMaxTV.text = "4.0"
            updateScaleLabel(baseScale)

            // Spans 1.0 to 4.0, matching the fixed labels above, with a scale argument of 0.1.
            scaleController = sbHelper.bind(
                seekBar = scaleSB,
                minValue = 1f,
                maxValue = 4f,
                scale = 0.1f,
                initialValue = baseScale
            )

            scaleSB.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        scaleController?.let { b ->
                            val newScale = b.value
                            updateScaleLabel(newScale)
                            ta.applyBaseScale(newScale)
                            mapView.invalidate()
                        }
                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    showUndoHint()
                }
            })
        }

        // Restores the snapshot on the sliders, labels and map; the scale part runs only when
        // hasCustomScale bound scaleController, which keeps its non-null assertion valid.
        undoButton.setOnClickListener { v ->
            zoomUndoState?.let { zus ->
                zoomController!!.value = zus.zoomLevel.toFloat()
                zoomValTV.text = zus.zoomLevel.toString()
                if (hasCustomScale) {
                    scaleController!!.value = zus.baseScale
                    updateScaleLabel(zus.baseScale)
                }
                ta.applyZoomLevel(zus.zoomLevel)
                if (hasCustomScale) {
                    ta.applyBaseScale(zus.baseScale)
                }
                ViewAnimations.fadeOut(activity, undoButton)
                // Cleared so the next drag fades the button in again.
                undoPending = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fresh start snapshots the live map; recreation reads the snapshot and initial scale
        // back from the keys written in onSaveInstanceState.
        if (null == savedInstanceState) {
            val ta = activity as TileMapActivity?
            val mapView = ta!!.mapView
            zoomUndoState = ZoomUndoState(mapView.zoomLevel, mapView.baseScale)
            baseScale = mapView.baseScale
        } else {
            val zl = savedInstanceState.getInt(BKEY_ZOOM)
            val scale = savedInstanceState.getFloat(BKEY_SCALE)
            zoomUndoState = ZoomUndoState(zl, scale)
            baseScale = savedInstanceState.getFloat("bkey.scale")
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_zoom_undo_set, container, false)

        zoomMinTV = rootView.findViewById(R.id.tv_min_zoom_value)
        zoomMaxTV = rootView.findViewById(R.id.tv_max_zoom_value)
        zoomValTV = rootView.findViewById(R.id.tv_zoom_value)
        zoomSB = rootView.findViewById(R.id.sb_zoom)

        scaleContainer = rootView.findViewById(R.id.scale_container)
        scaleMinTV = rootView.findViewById(R.id.tv_min_scale_value)
        scaleMaxTV = rootView.findViewById(R.id.tv_max_scale_value)
        scaleValTV = rootView.findViewById(R.id.tv_scale_value)
        scaleSB = rootView.findViewById(R.id.sb_scale)

        rootView.findViewById<ImageButton>(R.id.iv_close).setOnClickListener {
            // Removing the fragment leads to onDestroyView, which restores the activity's normal
            // toolbar and controls.
            parentFragmentManager.beginTransaction().remove(this).commit()
        }

        undoButton = rootView.findViewById(R.id.undo_button)

        val margin = resources.getDimensionPixelSize(R.dimen.panel_margin)
        // Full width, with the panel margin on the left, top and right and none at the bottom.
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(margin, margin, margin, 0)
        rootView.layoutParams = lp

        // Shared flag that other code can read to tell whether a panel view currently exists.
        viewCreated = true

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        viewCreated = false

        // Reverses each change made to the activity in onActivityCreated.
        val ta = activity as TileMapActivity
        ta.setupToolbar()
        ta.showZoomControls()
        ta.hideNorthUpButton()
        ta.showDatafields()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The snapshot and initial scale are written only when a snapshot exists; the zoom range
        // is always written.
        zoomUndoState?.let {
            outState.putInt(BKEY_ZOOM, it.zoomLevel)
            outState.putFloat(BKEY_SCALE, it.baseScale)
            outState.putFloat("bkey.scale", baseScale)
        }
        outState.putInt(BKEY_ZOOM_MIN, zoomMin)
        outState.putInt(BKEY_ZOOM_MAX, zoomMax)
    }

    /**
     * Immutable snapshot that undo returns to.
     */
    private class ZoomUndoState(
        val zoomLevel: Int,
        val baseScale: Float
    )

    companion object {

        private const val BKEY_ZOOM = "bkey.zoomundo.zoom"
        private const val BKEY_SCALE = "bkey.zoomundo.scale"
        private const val BKEY_ZOOM_MIN = "zoom_min"
        private const val BKEY_ZOOM_MAX = "zoom_max"

        /**
         * Held in the companion, so it is shared by all instances and can be set only inside this
         * class.
         */
        var viewCreated = false
            private set

    }
}
