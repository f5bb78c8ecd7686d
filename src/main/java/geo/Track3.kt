/*
 * An abstract base that holds a track's aggregated statistics: lists of speed and accuracy points,
 * cumulative distances, and totals such as length, speeds, times and point count. Only subclasses
 * can assign the totals. Options selects which of these an aggregation collects.
 */
package geo

import android.graphics.PointF

abstract class Track3 {
    /**
     * Callers receive the mutable list itself, not a copy. The list getters are open, so
     * subclasses may supply their own.
     */
    open val speeds = ArrayList<PointF>()
        get() {
            return field
        }

    open val accuracies = ArrayList<PointF>()
        get() {
            return field
        }

    open val distances = ArrayList<Double>()
        get() {
            return field
        }

    /**
     * All totals start at 0 and stay there until a subclass sets them.
     */
    var length: Double = 0.0
        protected set
    var startDistance: Double = 0.0
        protected set
    var peakSpeed: Double = 0.0
        protected set
    var avgSpeed: Double = 0.0
        protected set
    var duration: Long = 0
        protected set
    var startTime: Long = 0
        protected set
    var endTime: Long = 0
        protected set
    var pointCount: Int = 0
        protected set

    /**
     * What to collect while aggregating: [isEnabled] any statistics, [withSpeeds] speeds,
     * [withAccuracies] accuracies, [withDistances] cumulative distances.
     */
    class Options(
        val isEnabled: Boolean = true,
        val withSpeeds: Boolean = true,
        val withAccuracies: Boolean = true,
        val withDistances: Boolean = true
    )
}
