package com.miberen.mapapp.views

import app.util.DistanceFormatter
import geo.Orientation

/**
 * A dashboard view that shows a heading and, when a destination is set, the course and the
 * distance to it.
 */
interface CompassView {

    fun setCourseToDestination(bearing: Float)

    fun setDistanceLabel(label: DistanceFormatter)

    fun setDestinationVisible(visible: Boolean)

    fun setOrientation(orientation: Orientation)

    /** True when the view reads the sensors itself (the host then feeds it no orientation). */
    fun hasOwnOrientation(): Boolean

    /** True while the view animates towards a new heading (it invalidates itself meanwhile). */
    fun isAnimating(): Boolean
}
