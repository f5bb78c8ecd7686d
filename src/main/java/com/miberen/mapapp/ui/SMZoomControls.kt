/*
 * Shows a vertical column of zoom-in and zoom-out buttons plus a zoom-level label, all forwarding
 * clicks to onZoomClickListener. The children come from a normal or a large layout; setting size
 * removes all children, inflates the other layout and rebinds the button and label references with
 * their listeners. The XML size attribute can inflate the large layout during init, so init
 * inflates the normal one only when no children exist yet. The container consumes all touches it
 * receives itself.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.StyleableRes
import lib.Dimens

/**
 * Displays controls for a map to zoom in or out or view the actual zoom level.
 */
class SMZoomControls @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Nullable because only inflateLayout assigns them; the enable and level setters below do
     * nothing while they are null.
     */
    private var zoomInButton: ImageButton? = null
    private var zoomOutButton: ImageButton? = null
    private var zoomLevelText: TextView? = null

    var onZoomClickListener: OnZoomClickListener? = null

    var size = ButtonSize.Normal
        set(type) {
            // Any change replaces every child with fresh views from the layout, so enabled states
            // and the shown zoom level must be set again by the caller afterwards.
            if (type == field) return

            removeAllViews()
            inflateLayout(type)

            field = type
        }

    init {
        attrs?.let {
            val a = context.obtainStyledAttributes(it, StyleableRes.smZoomAttrs, 0, 0)
            if (a.hasValue(StyleableRes.sizeAttr)) {
                val size = a.getString(StyleableRes.sizeAttr)
                // Only the Large attribute value is matched; any other string keeps the Normal
                // size.
                if (size == ButtonSize.Large.attrValue) {
                    this.size = ButtonSize.Large
                }
            }
            a.recycle()
        }

        orientation = VERTICAL
        isFocusable = false
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(0, 0, resources.getDimensionPixelSize(Dimens.zoomPadding), 0)
        setLayoutParams(layoutParams)

        // the size attribute may already have inflated the layout
        if (childCount == 0) {
            inflateLayout(size)
        }
    }

    private fun layoutFor(size: ButtonSize): Int {
        return if (size == ButtonSize.Large)
            ResourceIdBlockA.zoomControlsLarge
        else
            ResourceIdBlockA.zoomControlsNormal
    }

    private fun inflateLayout(t: ButtonSize) {
        val layoutId = layoutFor(t)
        // Inflating with this as the root attaches the children here; findViewById then finds the
        // views just added.
        inflate(context, layoutId, this)

        val zoomLvlTextView = findViewById<TextView>(IdRes.zoomLevel)
        zoomLvlTextView.setOnClickListener {
            onZoomClickListener?.onZoomLevelClick()
        }
        zoomLevelText = zoomLvlTextView

        val zoomInBtn = findViewById<ImageButton>(IdRes.zoomIn)
        zoomInBtn.setOnClickListener {
            onZoomClickListener?.onZoomInClick()
        }
        zoomInBtn.setOnLongClickListener {
            // Both buttons share one long-click callback; with no listener false is returned, so
            // the long click is not consumed.
            onZoomClickListener?.onZoomLongClick() ?: false
        }
        zoomInButton = zoomInBtn

        val zoomOutBtn = findViewById<ImageButton>(IdRes.zoomOut)
        zoomOutBtn.setOnClickListener {
            onZoomClickListener?.onZoomOutClick()
        }
        zoomOutBtn.setOnLongClickListener {
            onZoomClickListener?.onZoomLongClick() ?: false
        }
        zoomOutButton = zoomOutBtn
    }

    override fun hasFocus(): Boolean {
        // Focus counts only on the two buttons, not on the label or the container.
        return zoomInButton?.hasFocus() == true || zoomOutButton?.hasFocus() == true
    }

    fun setIsZoomInEnabled(isEnabled: Boolean) {
        zoomInButton?.let {
            it.isEnabled = isEnabled
        }
    }

    fun setIsZoomOutEnabled(isEnabled: Boolean) {
        zoomOutButton?.let {
            it.isEnabled = isEnabled
        }
    }

    fun setZoomLevel(zoomLevel: Int) {
        zoomLevelText?.text = zoomLevel.toString()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true consumes every touch on the container itself, such as the gaps between
        // buttons, so those touches do not reach views behind it.
        return true
    }

    /**
     * Interface definition for a callback to be invoked when zoom-in, zoom-out
     * or zoom-level buttons are clicked.
     */
    interface OnZoomClickListener {

        /**
         * Called on zoom-level (label) clicks.
         */
        fun onZoomLevelClick()

        /**
         * Called on zoom-in-button clicks.
         */
        fun onZoomInClick()

        /**
         * Called on zoom-out-button clicks.
         */
        fun onZoomOutClick()

        /**
         * Called on long clicks of the zoom-in and/or zoom-out buttons.
         *
         * @return True if the event was consumed, false if the event should be propagated.
         */
        fun onZoomLongClick(): Boolean
    }
}
