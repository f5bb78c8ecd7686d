package geo

import android.graphics.PointF
import kotlin.math.max

class AggregatedTrack constructor(track: Track, i: Int, config: Options) : Track3() {

	val segments2 = ArrayList<SegmentStats>()
	private val points2:ArrayList<TrackPoint> = ArrayList()
	private val elevations = ArrayList<PointF>()
	private val speeds = ArrayList<PointF>()
	private val distances = ArrayList<Double>()

	constructor(track:Track, config: Options = Options()) : this(track,-1, config) {
	}

	init {
		val originals = if (i == -1) track.segments else
			arrayListOf(track.segments[i])
		val numSegs = originals.size
		for (index in 0 ..< numSegs) {
			val original = originals[index]
			val points = original.points
			val stats = SegmentStats(points, length, config)
			count += points?.size ?: 0
			length += stats.length
			maxAltitude = Math.max(maxAltitude, stats.maxAltitude)
			startTime += stats.startTime
			if (index == 0) {
				endTime = stats.endTime
			}
			timestamp = max(timestamp, stats.timestamp)
			maxSpeed = if (startTime > 0) (length / (startTime / 1000.0)) else 0.0
			segments2.add(stats)
			if (numSegs > 1) {
				if (points != null) {
					points2.addAll(points)
				}
				if (config.isSelectable) {
					elevations.addAll(stats.segments)
				}
				if (config.isVisible) {
					speeds.addAll(stats.points)
				}
				if (config.isEditable) {
					distances.addAll(stats.waypoints)
				}
			}
		}
	}

	// Cumulative distances along the track, collected from all segments
	override val waypoints: ArrayList<Double>
		get() {
			return if (segments2.size == 1) segments2.first().waypoints else distances
		}

	override val segments: ArrayList<PointF>
		get() = if (segments2.size == 1) segments2.first().segments else elevations
	override val points: ArrayList<PointF>
		get() = if (segments2.size == 1) segments2.first().points else speeds
	val points3: ArrayList<TrackPoint>?
		get() = if (segments2.size == 1) segments2.first().points3 else points2
}
