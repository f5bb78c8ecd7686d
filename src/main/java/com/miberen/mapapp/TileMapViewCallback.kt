package com.miberen.mapapp

import android.view.MotionEvent
import app.projection.Projection

/**
 * Callback interface to be notified about map-events.
 */
interface TileMapViewCallback {


    /**
     * Called when the map-view is attached.
     *
     * @param view The map-view.
     */
    fun onMapViewAttached(view: MapView)


    /**
     * Called when the projection has changed.
     *
     * @param newProjection The new projection.
     */
    fun onProjectionChanged(newProjection: Projection)


    /**
     * Called when the zoom level has changed.
     *
     * @param newZoomLevel The new zoom level.
     */
    fun onZoomLevelChanged(newZoomLevel: Int)


    /**
     * Called for motion events during a touch-move.
     *
     * @param e The motion event.
     * @return Return `true` if the event is used and should not be passed to the
     * map-view itself.
     */
    fun onTouchMove(e: MotionEvent): Boolean

    /**
     * Called on a long-press.
     *
     * @param x The x-position of the long-press.
     * @param y The y-position of the long-press.
     * @return `true` if the event should be consumed, `false` otherwise.
     */
    fun onLongPress(x: Float, y: Float): Boolean

    /**
     * Callback when a tap has been recognized.
     *
     * @param e The event providing the tap-position.
     * @return `true` if the event should be consumed, `false` otherwise.
     */
    fun onSingleTapConfirmed(e: MotionEvent): Boolean

    /**
     * Called when the overzoom-factor has changed.
     *
     * @param overzoomFactor New factor.
     */
    fun onOverzoomChanged(overzoomFactor: Float)

    /**
     * Called on touch-end.
     *
     * @param event The touch-event.
     */
    fun onTouchEnd(event: MotionEvent)

    /**
     * Heading has changed.
     *
     * @param heading The new heading.
     */
    fun onHeadingChanged(heading: Float)
}
