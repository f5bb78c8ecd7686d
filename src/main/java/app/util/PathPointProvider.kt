package app.util

/**
 * Base class for plug-ins that compute a new point on a path based on a constraint defined by the
 * implementation.
 */
abstract class PathPointProvider {

    /**
     * If true, the [getPointOnPath] should be called. If false, the call can be omitted.
     *
     * The point is returned as part of the [InterpolationResult].
     */
    var isEnabled: Boolean = false

    /**
     * The visibility of the point.
     */
    var isVisible: Boolean = false

    /** Elevation function used for interpolated points. */
    var elevationFun: PathInterpolator.ElevationFunction? = null

    /** Whether speeds are interpolated too. */
    var speedEnabled: Boolean = false

    /** Whether accuracies are interpolated too. */
    var accuracyEnabled: Boolean = false

    /** Sets the elevation function (same as setting [elevationFun]). */
    fun addDataSet(fn: PathInterpolator.ElevationFunction) {
        elevationFun = fn
    }

    /**
     * @param input The input from which the point is computed.
     * @param reuse Optional instance of [InterpolationResult] that will be used to lessen the memory
     * footprint.
     * @return The new point on the path or null if the new point could not be computed by the implementation.
     */
    abstract fun getPointOnPath(input: Any, reuse: InterpolationResult? = null): InterpolationResult?

    protected fun prepareReuse(reuse: InterpolationResult, time: Long) {
        // set the most common properties, implementation can use the non-null return value of fun.
        reuse.time = time
        reuse.valid = true
    }
}
