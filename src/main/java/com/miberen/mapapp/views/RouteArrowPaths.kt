package com.miberen.mapapp.views

import android.graphics.Path

/**
 * Paths of the turn arrow of the route sign: an arrow pointing up, centered at (0, 0).
 */
object RouteArrowPaths {

    /** Creates the arrow fitting in a square of the given size. */
    fun createArrow(size: Float): Path {
        val h = size / 2f
        val shaft = size / 8f
        val head = size / 3f
        return Path().apply {
            moveTo(0f, -h)
            lineTo(head, -h + head)
            lineTo(shaft, -h + head)
            lineTo(shaft, h)
            lineTo(-shaft, h)
            lineTo(-shaft, -h + head)
            lineTo(-head, -h + head)
            close()
        }
    }
}
