/*
 * Animation listener that sets its view to GONE when the animation ends, so the view stays hidden
 * after a collapse animation finishes.
 */
package com.miberen.mapapp.ui;

import android.view.View;
import android.view.animation.Animation;

public final class HideOnAnimationEnd implements Animation.AnimationListener {
    final View view;

    HideOnAnimationEnd(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
