/*
 * Turns a track, or one chosen segment of it, into whole-track statistics. The init block builds a
 * SegmentStats per segment, handing each the length summed so far, and adds up point count,
 * length, duration and peak speed. With one segment the list getters hand out that segment's own
 * lists; with several, lists concatenated from all segments. getElevationPoints and
 * getSegmentBreaks read the stored SegmentStats afterwards.
 */
package geo

import android.graphics.PointF
import geo.Track3.Options
import kotlin.math.max

class AggregatedTrack constructor(track: Track, segmentIndex: Int, config: Options) : Track3() {

	val segmentStats = ArrayList<SegmentStats>()
	private val distanceCalculator = app.util.DistanceCalculator()
	private val allPoints:ArrayList<TrackPoint> = ArrayList()
	private val accuracyList = ArrayList<PointF>()
	private val speedList = ArrayList<PointF>()
	private val distanceList = ArrayList<Double>()

	/**
	 * Index -1 makes the init block take every segment of the track.
	 */
	constructor(track:Track, config: Options = Options()) : this(track,-1, config) {
	}

	/** Collects speeds by [TrackInfo.isHighlighted] and accuracies by [TrackInfo.isSelected]. */
	constructor(track: Track, info: TrackInfo) : this(track, Options(true, info.isHighlighted, info.isSelected, true))

	init {
		val originals = if (segmentIndex == -1) track.segments else
			arrayListOf(track.segments[segmentIndex])
		val numSegs = originals.size
		for (index in 0 ..< numSegs) {
			val original = originals[index]
			val points = original.points
			// Passing the length so far makes this segment's distances continue from the earlier
			// ones: with segments of 1000 m and 500 m, the second starts at 1000.
			val stats = SegmentStats(points, length, config)
			pointCount += points?.size ?: 0
			length += stats.length
			peakSpeed = Math.max(peakSpeed, stats.peakSpeed)
			// Summing segment durations leaves out the time between segments.
			duration += stats.duration
			if (index == 0) {
				startTime = stats.startTime
			}
			endTime = max(endTime, stats.endTime)
			// Recomputed each pass from the running totals, in m/s: 1500 m over 300000 ms gives
			// 5.0; 0 when no time has passed.
			avgSpeed = if (duration > 0) (length / (duration / 1000.0)) else 0.0
			segmentStats.add(stats)
			// Only several segments need concatenated lists; a single segment's lists are served
			// directly by the getters below.
			if (numSegs > 1) {
				if (points != null) {
					allPoints.addAll(points)
				}
				if (config.withAccuracies) {
					accuracyList.addAll(stats.accuracies)
				}
				if (config.withSpeeds) {
					speedList.addAll(stats.speeds)
				}
				if (config.withDistances) {
					distanceList.addAll(stats.distances)
				}
			}
		}
	}

	// Cumulative distances along the track, collected from all segments
	override val distances: ArrayList<Double>
		get() {
			return if (segmentStats.size == 1) segmentStats.first().distances else distanceList
		}

	override val accuracies: ArrayList<PointF>
		get() = if (segmentStats.size == 1) segmentStats.first().accuracies else accuracyList
	override val speeds: ArrayList<PointF>
		get() = if (segmentStats.size == 1) segmentStats.first().speeds else speedList
	val trackPoints: ArrayList<TrackPoint>?
		get() = if (segmentStats.size == 1) segmentStats.first().trackPoints else allPoints

	/** Elevation (y, m) over distance (x, m) of the track points that carry an altitude. */
	fun getElevationPoints(): ArrayList<PointF> {
		val result = ArrayList<PointF>()
		var dist = 0.0
		var prev: TrackPoint? = null
		for (seg in segmentStats) {
			// Each segment restarts at its own start distance with no previous point, so the gap
			// between segments adds no distance, matching the summed length.
			prev = null
			dist = seg.getDistance()
			for (p in seg.trackPoints.orEmpty()) {
				prev?.let { dist += distanceCalculator.distance(it, p) }
				if (p.hasAltitude()) result.add(PointF(dist.toFloat(), p.altitude))
				prev = p
			}
		}
		return result
	}

	/** Distances (m) at which the second and further segments start. */
	fun getSegmentBreaks(): List<Double> = segmentStats.drop(1).map { it.getDistance() }

	/** The statistics of each segment, in order. */
	fun getSegmentStarts(): List<SegmentStats> = segmentStats
}
