package com.miberen.mapapp

import app.util.PathInterpolator
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the interpolator over the simplified points, or the route points if there are none.
 *
 * @return The PathInterpolator, or null if no points are loaded.
 */
class BuildChartDataLambda(
    private val fragment: RouteDetailFragment
) : suspend (CoroutineScope) -> PathInterpolator? {

    override suspend fun invoke(scope: CoroutineScope): PathInterpolator? {
        val points = fragment.simplifiedPoints ?: fragment.routePoints
        return if (points != null) {
            PathInterpolator(points).apply {
                interpolate(0.0, fragment.pathPosition)
            }
        } else {
            null
        }
    }
}
