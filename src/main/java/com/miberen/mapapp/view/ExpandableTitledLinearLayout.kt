package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import res.DrawableRes
import res.IdRes
import res.LayoutIds
import res.StyleableRes

/**
 * A simple implementation of a linear layout which can be expanded or collapsed on user
 * interaction.
 */
class ExpandableTitledLinearLayout(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    /**
     * A simple interface for listeners of change events for expanded/collapsed state of this view
     */
    interface ExpandedStateListener {

        /**
         * Gets called if the expanded/collapsed state has changed.
         *
         * @param isExpanded True if expanded, otherwise false
         */
        fun onExpandedStateChanged(isExpanded: Boolean)
    }

    /** The image view used to indicate the state */
    private val indicator: ImageView

    /** Flag indicating if the background color for the title row is set. */
    private var hasTitleBGColor: Boolean = false

    /** The background color for the title row.*/
    private var titleBGColor: Int = 0

    /** Toggles the state */
    private fun toggleExpanded() {
        expanded = !expanded
        expandedStateChangedListener?.onExpandedStateChanged(expanded)
    }

    /** Flag indicating if this is currently expanded or collapsed */
    var expanded: Boolean = false
        set(value) {
            field = value
            updateIndicator()
        }

    /** The listener to notify about state changes. */
    var expandedStateChangedListener: ExpandedStateListener? = null

    init {
        orientation = VERTICAL

        var title: String? = null
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, StyleableRes.ExpandableTitledLinearLayout, 0, 0).let {
                if (it.hasValue(StyleableRes.title)) {
                    title = it.getString(StyleableRes.title)
                }
                if (it.hasValue(StyleableRes.bgColor)) {
                    setTitleBGColor(it.getColor(StyleableRes.bgColor, 0))
                }
                it.recycle()
            }
        }

        val rootView = LayoutInflater.from(ctx).inflate(LayoutIds.expandableTitledLayout, this, false)

        val titleContainer = rootView.findViewById<ViewGroup>(IdRes.titleContainer)
        if (hasTitleBGColor) {
            titleContainer.setBackgroundColor(titleBGColor)
        }

        val titleView = rootView.findViewById<TextView>(IdRes.titleText)
        title?.let {
            titleView.text = it
        }

        indicator = rootView.findViewById(IdRes.indicator)

        titleContainer.setOnClickListener { toggleExpanded() }

        addView(rootView)
    }

    /**
     * Sets the background color for the title row.
     *
     * @param bgColor The color to use.
     */
    private fun setTitleBGColor(bgColor: Int) {
        hasTitleBGColor = true
        this.titleBGColor = bgColor
    }

    /**
     * Updates the indicator.
     */
    private fun updateIndicator() {
        indicator.setImageDrawable(ContextCompat.getDrawable(context, if (expanded) DrawableRes.expandedIcon else DrawableRes.collapsedIcon))
    }
}
