package app.util

import geo.BoundingBox
import geo.GeoPoint
import geo.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.ceil

class TrackLevels(private val parent: TrackLevels? = null, private val detailAllowed: Boolean = false) {

    interface LevelsListener {

        fun onLevelsReady(trackLevels: TrackLevels)

    }

    @get:JvmName("firstPointValue")
    var firstPoint: GeoPoint? = null
        private set
    @get:JvmName("lastPointValue")
    var lastPoint: GeoPoint? = null
        private set

    private var loading = false

    /**
     * Set to TRUE if progres of [TrackLevels] is done.
     */
    var ready = false

    var levels: BoundingBox? = null
        private set

    private val detailedPoints = ArrayList<GeoPoint>()
    private val finePoints = ArrayList<GeoPoint>()
    private val mediumPoints = ArrayList<GeoPoint>()
    private val coarsePoints = ArrayList<GeoPoint>()
    private val coarsestPoints = ArrayList<GeoPoint>()

    /**
     * Return the right list of points depending on the zoom level.
     */
    fun pointsForZoom(zl: Int, zlFraction: Float): ArrayList<GeoPoint> {
        val lZl = zl + ceil(zlFraction).toInt()
        return when {
            lZl < 6 -> coarsestPoints
            lZl < 9 -> coarsePoints
            lZl < 12 -> mediumPoints
            lZl < 17 -> finePoints
            detailAllowed -> finePoints
            else -> detailedPoints
        }
    }

    /**
     * Load the [GeoPoint]s for this [TrackLevels] instance.
     *
     * @param gPoints The [GeoPoint]s.
     * @param callback The callback inncoming when building the levels is done.
     */
    fun loadGPoints(gPoints: List<GeoPoint>, callback: LevelsListener) {
        if (loading) return


        ready = false
        loading = true
        CoroutineScope(Dispatchers.Default).launch {
            detailedPoints.clear()
            detailedPoints.addAll(gPoints)

            buildLevels(detailedPoints)

            loading = false
            ready = true
            callback.onLevelsReady(this@TrackLevels)
        }
    }

    /**
     * Load the [GeoPoint]s for this [TrackLevels] instance.
     *
     * @param trackPoints The [TrackPoint]s.
     * @param callback The callback inncoming when building the levels is done.
     */
    fun loadTrackPoints(trackPoints: ArrayList<TrackPoint>, callback: LevelsListener) {
        if (loading) return

        ready = false
        loading = true
        CoroutineScope(Dispatchers.Default).launch {
            detailedPoints.clear()
            for (tp in trackPoints) {
                detailedPoints.add(tp.geoPoint)
            }

            buildLevels(detailedPoints)

            loading = false
            ready = true
            callback.onLevelsReady(this@TrackLevels)
        }
    }

    /**
     * Build the levels by reducing the points with different error thresholds.
     *
     * @param points The basic list of [GeoPoint]s.
     */
    private fun buildLevels(points: ArrayList<GeoPoint>) {

        levels = BoundingBox.fromPointList(points)

        val reducer = PointReducer(PointReducer.Strategy.Default(), GeoPoint(0.0, 0.0))
        finePoints.clear()
        finePoints.addAll(reducer.simplify(10f, points))

        mediumPoints.clear()
        mediumPoints.addAll(reducer.simplify(100f, finePoints))

        coarsePoints.clear()
        coarsePoints.addAll(reducer.simplify(1000f, mediumPoints))

        coarsestPoints.clear()
        coarsestPoints.addAll(reducer.simplify(10000f, coarsePoints))

        val p = parent
        if (p != null) {
            detailedPoints.addAll(0, p.detailedPoints)
            finePoints.addAll(0, p.finePoints)
            mediumPoints.addAll(0, p.mediumPoints)
            coarsePoints.addAll(0, p.coarsePoints)
            coarsestPoints.addAll(0, p.coarsestPoints)

            levels?.union(p.levels)
        }

        if (points.size > 0) {
            firstPoint = points.first()
            lastPoint = points.last()
        }
    }

}
