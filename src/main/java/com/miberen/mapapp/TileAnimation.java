/*
 * Abstract base for a timed tile animation. Subclasses implement update(time). The base holds the
 * start time, a target object, a tag, an accelerate-decelerate interpolator, and the surface view
 * attached later via setView.
 */
package com.miberen.mapapp;

import android.view.animation.AccelerateDecelerateInterpolator;

public abstract class TileAnimation {

    private final long startTime;
    private final long endTime;
    private final AccelerateDecelerateInterpolator interpolator;
    private ScreenTileMapSurfaceView view;
    private final Object target;
    private final Object tag;


    public TileAnimation(long startTime, Object target, Object tag) {
        this.startTime = startTime;
        this.target = target;
        this.tag = tag;
        // endTime is set to startTime, so getEndTime, getDuration and getStartTime all return the
        // first constructor argument.
        this.endTime = startTime;
        this.interpolator = new AccelerateDecelerateInterpolator();
    }


    public abstract void update(long time);

    public final long getStartTime() {
        return this.startTime;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    /** The length of the animation in milliseconds (the first constructor argument). */
    public final long getDuration() {
        return this.startTime;
    }

    /** The value the animation starts from. */
    public final Object getStartValue() {
        // Returns the same object as getTarget.
        return this.target;
    }

    public final AccelerateDecelerateInterpolator getInterpolator() {
        return this.interpolator;
    }

    public final ScreenTileMapSurfaceView getView() {
        // Null until setView has been called.
        return this.view;
    }

    public final Object getTarget() {
        return this.target;
    }

    public final void setView(ScreenTileMapSurfaceView view) {
        this.view = view;
    }
}
