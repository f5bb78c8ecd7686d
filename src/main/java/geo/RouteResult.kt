/*
 * Bundles a route's info, bounding box and point lists, and records a start position. The ready
 * flag turns true only through setStart.
 */
package geo

class RouteResult(
    var routeInfo: RouteInfo,
    val bBox: BoundingBox,
    val routeSettlePoints: List<GeoPoint>,
    val waypoints: List<GeoPoint>? = null,
    val alerts: List<RouteInstruction>? = null,
) {
    var startX = 0.0
    var startY = 0.0

    var ready = false

    var title: String? = null

    var steps: List<Any>? = null

    var alternatives: List<Any>? = null

    /**
     * A null list and an empty list both count as having no alerts.
     */
    val hasAlerts: Boolean
        get() = alerts?.isNotEmpty() ?: false

    val hasWaypoints: Boolean
        get() = waypoints?.isNotEmpty() ?: false

    val hasSettlePoints: Boolean
        get() = routeSettlePoints.isNotEmpty()

    private val origin = GeoPoint()

    /**
     * Sets origin once from the box centre at construction.
     */
    init {
        origin.setFromPoint(bBox.getCenter())
    }

    fun setStart(x: Double, y: Double) {
        startX = x
        startY = y
        ready = true
    }
}
