package geo

/**
 * The stored fast-draw data of a track: one [TrackSummary] (bounding box and reduced points) per
 * segment, in segment order.
 */
class TrackFastDraw(val trackId: Long) {
    val segments = ArrayList<TrackSummary>()

    /** The bounding box of all segments, or null without segments. */
    val bbox: BoundingBox?
        get() {
            if (segments.isEmpty()) return null
            val box = BoundingBox(segments[0].bbox)
            for (i in 1 until segments.size) box.union(segments[i].bbox)
            return box
        }
}
