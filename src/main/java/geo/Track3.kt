package geo

import android.graphics.PointF

abstract class Track3 {
    open val points = ArrayList<PointF>()
        get() {
            return field
        }

    open val segments = ArrayList<PointF>()
        get() {
            return field
        }

    open val waypoints = ArrayList<Double>()
        get() {
            return field
        }

    var length: Double = 0.0
        protected set
    var minAltitude: Double = 0.0
        protected set
    var maxAltitude: Double = 0.0
        protected set
    var maxSpeed: Double = 0.0
        protected set
    var startTime: Long = 0
        protected set
    var endTime: Long = 0
        protected set
    var timestamp: Long = 0
        protected set
    var count: Int = 0
        protected set

    /**
     * What to collect while aggregating: [isEnabled] any statistics, [isVisible] speeds,
     * [isSelectable] accuracies/elevations, [isEditable] cumulative distances.
     */
    class Options(
        val isEnabled: Boolean = true,
        val isVisible: Boolean = true,
        val isSelectable: Boolean = true,
        val isEditable: Boolean = true
    )
}
