/*
 * Computes length, peak speed, times, average speed and per-point distance, speed and accuracy
 * samples for one segment, all in the init block. Nothing is computed unless config is enabled and
 * there is at least one point.
 */
package geo

import android.graphics.PointF
import geo.Track3.Options
import app.util.DistanceCalculator

open class SegmentStats(val trackPoints: ArrayList<TrackPoint>?, startDistance: Double, config: Options) : Track3() {

	/** Distance (m) at which this segment starts within its track. */
	fun getDistance(): Double = this.startDistance

	private val calculator = DistanceCalculator()

	init {
		this.startDistance = startDistance
		if (config.isEnabled && trackPoints != null && trackPoints.isNotEmpty()) {
			val size = trackPoints.size
			var previous = trackPoints.first()
			var index = 0
			var segmentLength = 0.0
			var peakSpeed = 0.0
			for (point in trackPoints) {
				// The first point adds no length and sits at startDistance: with startDistance
				// 1000 and steps of 30 m and 40 m the distances are 1000, 1030, 1070.
				if (index++ > 0) {
					segmentLength += calculator.distance(previous, point)
					previous = point
				}
				peakSpeed = Math.max(peakSpeed, point.speed.toDouble())
				val distance = (startDistance + segmentLength).toFloat()
				if (config.withSpeeds) {
					this.speeds.add(PointF(distance, point.speed))
				}
				if (config.withAccuracies) {
					accuracies.add(PointF(distance, point.accuracy))
				}
				if (config.withDistances) {
					distances.add((segmentLength + startDistance))
				}
			}
			this.length = segmentLength
			this.peakSpeed = peakSpeed
			startTime = if (size > 0) trackPoints.first().time else 0L
			endTime = if (size > 0) trackPoints.last().time else 0L
			duration = endTime - startTime
			avgSpeed = if (duration > 0) (segmentLength / (duration / 1000.0)) else 0.0
			pointCount = trackPoints.size
		}
	}
}
