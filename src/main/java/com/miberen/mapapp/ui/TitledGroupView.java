/*
 * Builds a vertical group from a title row and a content area, both inflated in the constructor
 * from styled attributes, and lets a click on the title row collapse or expand the content. Each
 * click flips the expanded flag and runs either a collapse animation that hides the content when
 * it ends, or an expand animation. The title's expand icon shows the state through its checked
 * image state.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miberen.mapapp.resources.Anim;
import com.miberen.mapapp.resources.Id;
import com.miberen.mapapp.resources.Layout;
import com.miberen.mapapp.resources.Styleable;
import com.miberen.mapapp.util.Logger;

/**
 * A titled Group View that can also collapse / expand the content.
 */
public final class TitledGroupView extends LinearLayout {

    private ImageView expandIcon;
    /**
     * Starts true, so the first title click collapses. The flag flips after every toggle, even
     * when there is no content view.
     */
    private boolean expanded = true;
    /**
     * Stays null when no contentLayout attribute is given; toggling then changes only the flag.
     */
    private View contentView;
    private boolean clickToToggle = true;
    /**
     * -1 means no content layout was set.
     */
    private int contentLayoutRes = -1;
    /**
     * Kept apart from the color because any int, including 0, is a valid color value.
     */
    private boolean hasTitleBGColor;
    private int titleBGColor;

    /**
     * Public constructor.
     *
     * @param context the context
     * @param attrs   extra attributes
     */
    public TitledGroupView(Context context, AttributeSet attrs) {
        super(context,attrs);
        setOrientation(VERTICAL);

        // The attributes are read before any inflation because the title, color, toggle and
        // content settings are all used while the children are built below.
        String title = null;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.TitledGroupView);
            if (a.hasValue(Styleable.TitledGroupView_title)) title = a.getString(Styleable.TitledGroupView_title);
            if (a.hasValue(Styleable.TitledGroupView_contentLayout)) contentLayoutRes = a.getResourceId(Styleable.TitledGroupView_contentLayout, -1);
            if (a.hasValue(Styleable.TitledGroupView_clickToToggle)) clickToToggle = a.getBoolean(Styleable.TitledGroupView_clickToToggle, true);
            if (a.hasValue(Styleable.TitledGroupView_titleBGColor)) setTitleBGColor(a.getColor(Styleable.TitledGroupView_titleBGColor, 0));
            a.recycle();
        }

        LayoutInflater li = LayoutInflater.from(context);
        // Inflated without attaching so the addView calls fix the order: the title row first, with
        // the content below it.
        final View viewTitle = li.inflate(Layout.titled_group_title, this, false);
        final ViewGroup viewTitleRoot = viewTitle.findViewById(Id.title_root);
        if (hasTitleBGColor) {
            viewTitleRoot.setBackgroundColor(titleBGColor);
        }

        TextView tvTitle = viewTitle.findViewById(Id.tv_title);
        if (title != null) {
            tvTitle.setText(title);
        }

        if (clickToToggle) viewTitleRoot.setOnClickListener(view -> toggleExpandedState2());

        expandIcon = viewTitle.findViewById(Id.iv_expandcollapse);
        addView(viewTitle);

        final View viewContent = li.inflate(Layout.titled_group_content, this, false);
        // The stub is replaced by the configured layout, and the inflated view becomes the view
        // that collapse and expand animate.
        if (contentLayoutRes != -1) {
            ViewStub vs = viewContent.findViewById(Id.content_stub);
            vs.setLayoutResource(contentLayoutRes);
            contentView = vs.inflate();
        }
        addView(viewContent);
    }

    private void toggleExpandedState2() {
        final Context ctx = getContext();
        // Chooses by the flag before flipping it, so an expanded group collapses.
        if (expanded) {
            collapse(ctx);
        } else {
            expand(ctx);
        }
        expanded = !expanded;
        requestLayout();
        Logger.INSTANCE.i("toggleExpandedState() " + expanded, null);
    }

    private void collapse(Context ctx) {
        if (contentView != null) {
            // Only a shown view gets the animation, whose listener hides it at the end; an unshown
            // view is set GONE directly.
            if (contentView.isShown()) {
                // The checked state marks the collapsed icon, and expand sets the unchecked state.
                expandIcon.setImageState(new int[]{android.R.attr.state_checked}, true);
                Animation anim = AnimationUtils.loadAnimation(ctx, Anim.collapse);
                anim.setAnimationListener(new HideOnAnimationEnd(contentView));
                contentView.startAnimation(anim);
            } else contentView.setVisibility(View.GONE);
        }
    }

    private void expand(Context ctx) {
        if (contentView != null) {
            expandIcon.setImageState(new int[]{-android.R.attr.state_checked}, true);
            Animation anim = AnimationUtils.loadAnimation(ctx, Anim.expand);
            contentView.startAnimation(anim);
            // Set visible after the expand animation starts, undoing the GONE set by collapse.
            contentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTitleBGColor(int bgColor) {
        this.titleBGColor = bgColor;
        hasTitleBGColor = true;
    }

}
