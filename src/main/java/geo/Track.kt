/*
 * Keeps a track's segments and derives point counts and a bounding box from them. Each
 * TrackSegment caches its own box and marks it dirty when points are set or added through
 * addPoint; Track.getBbox unions those boxes on every call. removeEmptySegments and getBbox hold
 * the lock on the segments list while they work.
 */
package geo

// Track made of segments
class Track() {

	val segments: ArrayList<TrackSegment> = ArrayList()

	var trackInfo: TrackInfo? = null

	constructor(trackInfo: TrackInfo) : this() {
		this.trackInfo = trackInfo
	}

	fun addSegment(trackSegment: TrackSegment) {
		segments.add(trackSegment)
	}

	fun removeEmptySegments() {
		val thisRef = segments
		synchronized(thisRef) {
			val origCount = segments.size
			// Segments are gathered first and removed afterwards so the list isn't changed while
			// indexed; null or one-point segments go, matching the two-point minimum of
			// TrackSegment.getBbox.
			val matching = ArrayList<TrackSegment>()
			for (i in 0 until origCount) {
				val segment = segments[i]
				val points = segment.points
				if (points == null || points.size < 2) {
					matching.add(segment)
				}
			}
			for (segment in matching) {
				segments.remove(segment)
			}
		}
	}

	fun getBbox(): BoundingBox? {
		val thisRef = segments
		synchronized(thisRef) {
			if (segments.size == 0) {
				return null
			}
			// Segments change their points without telling the track, so the union is built anew.
			val count = segments.size
			var total: BoundingBox? = null
			var startIndex = -1
			for (i in 0 until count) {
				if (segments[i].getBbox() != null) {
					total = BoundingBox(segments[i].getBbox()!!)
					startIndex = i
					break
				}
			}
			// startIndex stays -1 when no segment has two or more points, and null is returned.
			if (startIndex != -1) {
				for (i in startIndex + 1 until count) {
					val segmentBbox = segments[i].getBbox()
					if (segmentBbox != null) {
						total!!.union(segmentBbox)
					}
				}
			}
			return total
		}
	}

	fun hasSegments(): Boolean {
		return segments.isNotEmpty()
	}

	val pointCount: Int
		get() {
			var count = 0
			for (segment in segments) {
				count += segment.points?.size ?: 0
			}
			return count
		}

	val segmentCount: Int
		get() = segments.size

	////////////////////////////////////////////////////////////////////////

	// Segment of contiguous points with (optional) bbox
	class TrackSegment() {

		var name: String? = null
		var points: ArrayList<TrackPoint>? = ArrayList()
			set(newPoints) {
				field = newPoints
				dirty = true
			}

		private var dirty = false

		private var bbox: BoundingBox? = null

		fun addPoint(trackPoint: TrackPoint) {
			points?.add(trackPoint)
			dirty = true
		}

		// Get the bbox for this segment, recomputed when its points have changed
		fun getBbox(): BoundingBox? {
			val segmentPoints = points
			// Fewer than two points give null even if a box was cached; changes made to the list
			// directly, not through addPoint or the setter, leave dirty unset and the cached box
			// in use.
			if (segmentPoints != null && segmentPoints.size >= 2) {
				synchronized(segmentPoints) {
					if (bbox == null || dirty) {
						bbox = BoundingBox.fromPointList(segmentPoints)
						dirty = false
					}
				}
				return bbox
			}
			return null
		}

		companion object {
		}
	}

}
