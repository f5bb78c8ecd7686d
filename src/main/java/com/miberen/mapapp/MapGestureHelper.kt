package com.miberen.mapapp

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * The taps that [MapGestureDetector] leaves to Android's gesture detector: a double tap zooms in by
 * a factor of two at the tapped point.
 */
class MapGestureHelper(ctx: Context, listener: MapGestureDetector.MapGestureListener) :
    GestureDetector(ctx, object : SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean = listener.onScaleAt(e.x, e.y, 2f)
    })
