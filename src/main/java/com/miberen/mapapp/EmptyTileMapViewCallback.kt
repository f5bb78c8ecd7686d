/*
 * Gives empty bodies for the TileMapViewCallback members it overrides, so a subclass overrides
 * only the events it needs. Each Boolean handler returns false, and each Unit handler does
 * nothing.
 */
package com.miberen.mapapp

import android.view.MotionEvent
import app.projection.Projection

/**
 * Empty implementation version of the TileMapViewCallback.
 *
 */
abstract class EmptyTileMapViewCallback : TileMapViewCallback {
    override fun onOverzoomChanged(overzoom: Float) {}
    override fun onProjectionChanged(newProjection: Projection) {
        // just a dummy
    }
    override fun onHeadingChanged(heading: Float) {}
    override fun onTouchMove(e: MotionEvent): Boolean {
        return false
    }
    override fun onLongPress(x: Float, y: Float): Boolean {
        return false
    }
    override fun onZoomLevelChanged(zoomLevel: Int) {}
    override fun onTouchEnd(event: MotionEvent) {}
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }
}
