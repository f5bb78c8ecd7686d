package geo

class RouteInfo(
    id: Long, name: String?
) : FolderItem(id, name, false) {

    constructor(name: String? = null) : this(-1L, name)

    var mode: RouteMode = RouteMode.Legacy

    var profile: String? = null

    var description: String? = null

    var priority: Int = 0

    var distance: Double = 0.0

    @get:JvmName("segmentCountValue")
    var segmentCount: Int = 0

    var startTime: Long = 0L

    var endTime: Long = 0L

    /** True once the route (a recorded track) has an end time. */
    fun isFinished(): Boolean = endTime > 0L

    var autoReroute: Boolean = false

    var avoidTolls: Boolean = false

    var avoidHighways: Boolean = false

    /** The route was calculated by a routing service. */
    var isRecalculated: Boolean = false

    /** The route has a simplified contour stored beside its points. */
    var hasContour: Boolean = false

    /** Number of points (the store keeps it in [segmentCount]). */
    val pointCount: Int
        get() = segmentCount

    /** The route has no points (yet). */
    val isRouteless: Boolean
        get() = segmentCount == 0

    var status: Int = 0

    var cached: Boolean = false

    var version: Int = 0

    var startName: String? = null

    var endName: String? = null

    var type: SegmentType = SegmentType.StartSegment

    enum class RouteMode(val value: Int) {
        Legacy(0), Navigable(1);

        companion object
    }
}
