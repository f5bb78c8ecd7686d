package geo

import android.graphics.PointF
import geo.Track3.Options
import kotlin.math.max

class AggregatedTrack constructor(track: Track, i: Int, config: Options) : Track3() {

	val segments2 = ArrayList<SegmentStats>()
	private val distanceCalculator = app.util.DistanceCalculator()
	private val points2:ArrayList<TrackPoint> = ArrayList()
	private val elevations = ArrayList<PointF>()
	private val speedList = ArrayList<PointF>()
	private val distances = ArrayList<Double>()

	constructor(track:Track, config: Options = Options()) : this(track,-1, config) {
	}

	/** Collects speeds by [TrackInfo.isHighlighted] and accuracies by [TrackInfo.isSelected]. */
	constructor(track: Track, info: TrackInfo) : this(track, Options(true, info.isHighlighted, info.isSelected, true))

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
					speedList.addAll(stats.points)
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
		get() = if (segments2.size == 1) segments2.first().points else speedList

	/** Speed over distance of all segments (same as [points]). */
	val speeds: ArrayList<PointF>
		get() = points
	val points3: ArrayList<TrackPoint>?
		get() = if (segments2.size == 1) segments2.first().points3 else points2

	fun getDuration(): Long = duration()

	fun getDistance(): Double = length

	/** Average speed (m/s); the aggregation keeps it in [maxSpeed]. */
	fun getAvgSpeed(): Double = maxSpeed

	/** Highest speed (m/s); the segment statistics keep it in [maxAltitude]. */
	fun getPeakSpeed(): Double = maxAltitude

	/** Distance (m) at which this track or segment starts; kept in [minAltitude]. */
	fun getStartDistance(): Double = minAltitude

	/** GPS accuracy over distance (the "acc" chart; same as [segments]). */
	fun getAccelerationValues(): ArrayList<PointF> = segments

	/** Elevation (y, m) over distance (x, m) of the track points that carry an altitude. */
	fun getElevationPoints(): ArrayList<PointF> {
		val result = ArrayList<PointF>()
		var dist = 0.0
		var prev: TrackPoint? = null
		for (seg in segments2) {
			prev = null
			dist = seg.getDistance()
			for (p in seg.points3.orEmpty()) {
				prev?.let { dist += distanceCalculator.distance(it, p) }
				if (p.hasAltitude()) result.add(PointF(dist.toFloat(), p.altitude))
				prev = p
			}
		}
		return result
	}

	/** Distances (m) at which the second and further segments start. */
	fun getSegmentBreaks(): List<Double> = segments2.drop(1).map { it.getDistance() }

	/** The statistics of each segment, in order. */
	fun getSegmentStarts(): List<SegmentStats> = segments2

	/** Number of track points of all segments. */
	fun pointCount(): Int = count

	/** Length in meters. */
	fun distance(): Double = length

	/** Summed duration of the segments in ms (kept in [startTime] by the aggregation). */
	fun duration(): Long = startTime

	/** Time of the first point of the first segment (kept in [endTime] by the aggregation). */
	fun timestamp(): Long = endTime
}
