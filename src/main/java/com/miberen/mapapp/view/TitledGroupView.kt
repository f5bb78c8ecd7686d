/*
 * Builds a vertical layout with a title bar on top and, below it, a wrapper whose ViewStub is
 * replaced by the layout named in the contentLayout attribute. The init block reads all attributes
 * first, because the title text, the title colour and the collapsible flag are needed when the
 * title bar is set up. When the group is collapsible, a click on the title bar calls
 * toggleExpandedState. That method picks collapse or expand from the expanded flag and then flips
 * the flag. Collapse plays an animation and hides the content only when HideOnEndListener sees the
 * animation end.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import res.AnimRes
import res.IdRes
import res.LayoutIds
import res.StyleableRes
import app.util.ErrorLog

/**
 * View for a group of views with a title and the ability to show/hide the group.
 */
class TitledGroupView(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    /**
     * Read before it is flipped, so true means the next click collapses.
     */
    private var expanded = true
    /**
     * -1 means no contentLayout attribute, so no content is inflated and collapse and expand
     * return at once.
     */
    private var contentLayoutId = -1
    private var collapsible = true

    private var hasTitleBGColor = false
    private var titleBGColor = 0

    private var contentView: View? = null
    /**
     * Assigned in init from the title layout; its checked state marks the group as collapsed.
     */
    private val arrowIcon: ImageView

    private fun collapse(ctx: Context) {
        val content = contentView ?: return
        // Content that is not on screen, for example because a parent is hidden, is hidden at once
        // with no animation.
        if (!content.isShown) {
            content.visibility = View.GONE
        } else {
            arrowIcon.setImageState(intArrayOf(android.R.attr.state_checked), true)
            val hideAnim = AnimationUtils.loadAnimation(ctx, AnimRes.collapse)
            // The content stays visible while the animation plays and becomes GONE only in
            // onAnimationEnd.
            hideAnim.setAnimationListener(HideOnEndListener(content))
            content.startAnimation(hideAnim)
        }
    }

    private fun expand(ctx: Context) {
        val content = contentView ?: return
        arrowIcon.setImageState(intArrayOf(-android.R.attr.state_checked), true)
        // Unlike in collapse, visibility is set right away, so the animation plays on visible
        // content.
        content.startAnimation(AnimationUtils.loadAnimation(ctx, AnimRes.expand))
        content.visibility = View.VISIBLE
    }

    private fun toggleExpandedState() {
        val ctx = context
        if (expanded) {
            collapse(ctx)
        } else {
            expand(ctx)
        }

        expanded = !expanded
        requestLayout()
        ErrorLog.debug("toggleExpandedState() $expanded")
    }

    private fun setTitleBGColor(bgColor: Int) {
        hasTitleBGColor = true
        titleBGColor = bgColor
    }

    init {

        orientation = LinearLayout.VERTICAL

        var titleText: String? = null

        if (attrs != null) {
            val ctx = context
            val a = ctx.obtainStyledAttributes(
                attrs,
                StyleableRes.TitledGroupView,
                0,
                0
            )
            if (a.hasValue(StyleableRes.TitledGroupView_title)) {
                titleText = a.getString(StyleableRes.TitledGroupView_title)
            }
            if (a.hasValue(StyleableRes.TitledGroupView_contentLayout)) {
                contentLayoutId = a.getResourceId(
                    StyleableRes.TitledGroupView_contentLayout,
                    -1
                )
            }
            if (a.hasValue(StyleableRes.TitledGroupView_collapsible)) {
                collapsible =
                    a.getBoolean(StyleableRes.TitledGroupView_collapsible, true)
            }
            if (a.hasValue(StyleableRes.TitledGroupView_titleBGColor)) {
                val bgColor =
                    a.getColor(StyleableRes.TitledGroupView_titleBGColor, 0)
                setTitleBGColor(bgColor)

            }

            a.recycle()
        }

        // ctx here is the constructor parameter, because the ctx declared above is scoped to the
        // if block.
        val inflater = LayoutInflater.from(ctx)

        // Inflated without attaching and added below, so the title bar is the first child and the
        // content wrapper the second.
        val topView = inflater.inflate(LayoutIds.v_att_titled_group_title, this, false)
        val titleBar = topView.findViewById<ViewGroup>(IdRes.title_bar)
        if (hasTitleBGColor) {
            titleBar.setBackgroundColor(titleBGColor)
        }
        val tvTitle = topView.findViewById<TextView>(IdRes.title)
        if (titleText != null) {
            tvTitle.text = titleText
        }

        if (collapsible) {
            titleBar.setOnClickListener { toggleExpandedState() }
        }
        arrowIcon = topView.findViewById(IdRes.arrow_icon)
        addView(topView)

        val viewWrapper =
            inflater.inflate(LayoutIds.v_att_titled_group_wrapper, this, false)

        // The stub is inflated only when a content layout was given; the wrapper is added either
        // way.
        if (contentLayoutId != -1) {
            val contentStub =
                viewWrapper.findViewById<ViewStub>(IdRes.group_content_stub)
            contentStub.layoutResource = contentLayoutId
            contentView = contentStub.inflate()
        }
        addView(viewWrapper)
    }

    /**
     * Hides the given view once the collapse animation has finished.
     */
    private class HideOnEndListener(private val view: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        /**
         * Runs once the collapse animation finishes, which takes the view out of the layout.
         */
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }
}
