package geo

import android.graphics.PointF
import geo.Track3.Options
import app.util.DistanceCalculator

open class SegmentStats(val points3: ArrayList<TrackPoint>?, d: Double, config: Options) : Track3() {

	/** Distance (m) at which this segment starts within its track (kept in [minAltitude]). */
	fun getDistance(): Double = minAltitude

	private val calculator = DistanceCalculator()

	init {
		minAltitude = d
		if (config.isEnabled && points3 != null && points3.isNotEmpty()) {
			val size = points3.size
			var loc1 = points3.first()
			val length = d
			var ilx = 0
			var length2 = 0.0
			var peakSpeed = 0.0
			for (loc2 in points3) {
				val lxp = ilx++
				if (lxp > 0) {
					length2 += calculator.distance(loc1, loc2)
					loc1 = loc2
				}
				peakSpeed = Math.max(peakSpeed, loc2.speed.toDouble())
				val dx = (length + length2).toFloat()
				if (config.isVisible) {
					this.points.add(PointF(dx, loc2.speed))
				}
				if (config.isSelectable) {
					segments.add(PointF(dx, loc2.accuracy))
				}
				if (config.isEditable) {
					waypoints.add((length2 + length))
				}
			}
			this.length = length2
			maxAltitude = peakSpeed
			endTime = if (size > 0) points3.first().time else 0L
			timestamp = if (size > 0) points3.last().time else 0L
			startTime = timestamp - endTime
			maxSpeed = if (startTime > 0) (length2 / (startTime / 1000.0)) else 0.0
			count = points3.size
		}
	}
}
