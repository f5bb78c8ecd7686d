package com.miberen.mapapp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import geo.GeoPoint

/**
 * The map view of [AnimatedMapViewFragment]: a [ScreenTileMapView2] that plays [TileAnimation]s
 * (zoom, great-circle moves) given in a [ListenerList].
 */
open class ScreenTileMapSurfaceView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    ScreenTileMapView2(ctx, attrs) {

    private var animator: ValueAnimator? = null

    /**
     * Plays the animations of the list at the same time: each gets this view, then the time elapsed
     * since the start on every frame until the longest one has ended.
     */
    fun startAnimation(list: ListenerList) {
        animator?.cancel()
        list.dispatchMapView(this)
        val duration = list.animations.maxOfOrNull { it.duration } ?: 0L
        if (duration <= 0L) {
            return
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            addUpdateListener {
                list.dispatchTime(it.currentPlayTime)
                refresh()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (animator === animation) animator = null
                }
            })
            start()
        }
    }

    /** Copies the map center into [reuse]. */
    fun copyMapCenterTo(reuse: GeoPoint) {
        getMapCenter(reuse)
    }

    /** Stops a running animation and frees the map's resources. */
    fun release() {
        animator?.cancel()
        animator = null
        destroyMap()
    }
}
