package geo

/** Container for track summary details */
class TrackSummary(val timestamp: Long, val count: Int, val bbox: BoundingBox, val fdPoints: ArrayList<GeoPoint>) {
}
