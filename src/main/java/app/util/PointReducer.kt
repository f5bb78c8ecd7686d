/*
 * Simplifies an ordered point list in two passes. simplify first drops points closer than epsilon
 * to the last kept point. simplifyRange then runs recursive Ramer-Douglas-Peucker splitting over
 * the survivors and marks the kept indices with 1 in an int array. All geometry goes through a
 * DistanceProvider, whose implementations cast the Any arguments to their own point type, so T
 * must match the chosen provider or a ClassCastException follows. cutValue only fills working-list
 * slots past the surviving points, and those slots are never read.
 */
package app.util

import geo.GeoPoint
import geo.GeoPoint2
import geo.TrackPoint

/**
 * Implementation of the Ramer-Douglas-Peucker algorithm with modifications.
 *
 * @constructor
 * @param dProvider The provider to calc some values
 * @param cutValue Value used to pre-fill the working list
 */
class PointReducer<T : Any>(private val dProvider: DistanceProvider,
                           private val cutValue: T) {

    /** Ready-made [DistanceProvider]s. */
    interface Strategy {
        /** Works on any [geo.GeoPoint2]: [DistanceProvider.PlanarVectorProvider]. */
        class Default : DistanceProvider by DistanceProvider.PlanarVectorProvider()
    }

    /**
     * This helper interface will provide some necessary distance calculation features.
     */
    interface DistanceProvider {
        /**
         * Results are compared against epsilon squared, so implementations return the squared
         * distance. subtract, scale and dotProduct supply the vector arithmetic used to project a
         * point onto a segment.
         */
        fun squaredDistance(o1: Any, o2: Any): Double
        fun subtract(o1: Any, o2: Any): Any
        fun scale(v: Any, scalar: Double): Any
        fun dotProduct(o1: Any, o2: Any): Double


        /*
         * Default implementation working on geometry with any projection. Does not work on geographic
         * coordinates.
         */
        class VectorProvider : DistanceProvider {
            private val vecHelper = DistanceCalculator()

            /**
             * Each Any override casts its arguments and forwards them to the typed overload of the
             * same name below. Kotlin resolves to that overload because the cast types are more
             * specific.
             */
            override fun squaredDistance(o1: Any, o2: Any): Double {
                return squaredDistance(o1 as GeoPoint, o2 as GeoPoint)
            }

            override fun subtract(o1: Any, o2: Any): Any {
                return subtract(o1 as GeoPoint, o2 as GeoPoint)
            }

            override fun scale(v: Any, scalar: Double): Any {
                return scale(v as GeoPoint, scalar)
            }

            override fun dotProduct(o1: Any, o2: Any): Double {
                return dotProduct(o1 as GeoPoint, o2 as GeoPoint)
            }

            fun squaredDistance(o1: GeoPoint, o2: GeoPoint): Double {
                // Squares the helper's distance so the result can be compared with epsilon squared
                // in simplifyRange.
                val r = vecHelper.distance(o1, o2)
                return r * r
            }

            fun dotProduct(o1: GeoPoint, o2: GeoPoint): Double {
                return o1.dot(o2)
            }

            fun subtract(o1: GeoPoint, o2: GeoPoint): GeoPoint {
                return o1 - o2
            }

            fun scale(v: GeoPoint, scalar: Double): GeoPoint {
                return v.scaled(scalar)
            }
        }

        /**
         * Implementation working with planar geometry only. Does not work on geographic
         * coordinates.
         */
        class PlanarVectorProvider : DistanceProvider {
            private val vecHelper = DistanceCalculator()

            override fun squaredDistance(o1: Any, o2: Any): Double {
                return squaredDistance(o1 as GeoPoint2, o2 as GeoPoint2)
            }

            override fun subtract(o1: Any, o2: Any): Any {
                return subtract(o1 as GeoPoint2, o2 as GeoPoint2)
            }

            override fun scale(v: Any, scalar: Double): Any {
                return scale(v as GeoPoint2, scalar)
            }

            override fun dotProduct(o1: Any, o2: Any): Double {
                return dotProduct(o1 as GeoPoint2, o2 as GeoPoint2)
            }

            fun squaredDistance(o1: GeoPoint2, o2: GeoPoint2): Double {
                val r = vecHelper.distance(o1, o2)
                return r * r
            }

            fun dotProduct(o1: GeoPoint2, o2: GeoPoint2): Double {
                return o1.latitude * o2.latitude + o1.longitude * o2.longitude
            }

            fun subtract(o1: GeoPoint2, o2: GeoPoint2): GeoPoint {
                // Builds a new GeoPoint from the component differences and leaves both inputs
                // unchanged.
                return GeoPoint(o1.latitude - o2.latitude, o1.longitude - o2.longitude)
            }

            fun scale(v: GeoPoint2, scalar: Double): GeoPoint {
                return GeoPoint(v.latitude * scalar, v.longitude * scalar)
            }
        }

        /**
         * Implementation working with planar geometry only. Does not work on geographic
         * coordinates.
         */
        class GenericVectorProvider : DistanceProvider {
            private val vecHelper = DistanceCalculator()

            /**
             * Casts every argument to TrackPoint and relies on TrackPoint's own dot, minus and
             * scale operations.
             */
            override fun squaredDistance(o1: Any, o2: Any): Double {
                return squaredDistance(o1 as TrackPoint, o2 as TrackPoint)
            }

            override fun subtract(o1: Any, o2: Any): Any {
                return subtract(o1 as TrackPoint, o2 as TrackPoint)
            }

            override fun scale(v: Any, scalar: Double): Any {
                return scale(v as TrackPoint, scalar)
            }

            override fun dotProduct(o1: Any, o2: Any): Double {
                return dotProduct(o1 as TrackPoint, o2 as TrackPoint)
            }

            fun squaredDistance(o1: TrackPoint, o2: TrackPoint): Double {
                val r = vecHelper.distance(o1, o2)
                return r * r
            }

            fun dotProduct(o1: TrackPoint, o2: TrackPoint): Double {
                return o1.dot(o2)
            }

            fun subtract(o1: TrackPoint, o2: TrackPoint): TrackPoint {
                return o1 - o2
            }

            fun scale(v: TrackPoint, scalar: Double): TrackPoint {
                return v.scale(scalar)
            }
        }

    }

    // Create a list filled with the cut value
    private fun newFilledList(size: Int): ArrayList<T> {
        // The list is pre-filled so that simplify can assign slots by index. A list given only a
        // capacity would throw IndexOutOfBoundsException on pointList[i] = value.
        val arrayList = ArrayList<T>(size)
        for (i in 0 until size) {
            arrayList.add(cutValue)
        }
        return arrayList
    }

    /**
     * Marks the interior point that lies farthest from the segment between start and finish, then
     * recurses on both halves. Unmarked points keep 0 and are dropped. The caller must mark both
     * endpoints itself.
     */
    private fun simplifyRange(epsilon: Float, workSet: List<T>, start: Int, finish: Int, result: IntArray) {
        // Nothing between start and finish
        if (finish <= start + 1) return
        var maxDist = 0.0
        var determinimumIndex = start
        // span is the segment vector and span2 is its squared length.
        val span = dProvider.subtract(workSet[finish], workSet[start])
        val span2 = dProvider.dotProduct(span, span)
        for (i in start + 1 until finish) {
            val w = dProvider.subtract(workSet[i], workSet[start])
            // c1 projects the point onto the segment direction. At or below 0 the point lies
            // behind start, and at or above span2 it lies beyond finish, so the nearest point on
            // the segment is that endpoint. When start and finish coincide, span2 and c1 are both
            // 0, so the first branch runs and the division is never reached.
            val c1 = dProvider.dotProduct(w, span)
            if (c1 <= 0.0) {
                val distance = dProvider.squaredDistance(workSet[i], workSet[start])
                // Keep the max distance
                if (distance > maxDist) {
                    maxDist = distance
                    determinimumIndex = i
                }
            } else {
                if (span2 <= c1) {
                    val distance = dProvider.squaredDistance(workSet[i], workSet[finish])
                    if (distance > maxDist) {
                        maxDist = distance
                        determinimumIndex = i
                    }
                } else {
                    // Inside the segment, the foot of the perpendicular is start + span * (c1 /
                    // span2), written here as subtracting the negatively scaled span. Example:
                    // start (0,0), finish (4,0) and point (1,2) give c1 4, span2 16 and foot
                    // (1,0).
                    val b = dProvider.scale(span, -c1 / span2)
                    val proy = dProvider.subtract(workSet[start], b)
                    val distance = dProvider.squaredDistance(workSet[i], proy)
                    // Keep the max distance
                    if (distance > maxDist) {
                        maxDist = distance
                        determinimumIndex = i
                    }
                }
            }
        }
        // The split happens only above epsilon squared. If no interior point exceeds it, every
        // interior point of this range is dropped.
        if (maxDist > epsilon * epsilon) {
            result[determinimumIndex] = 1
            simplifyRange(epsilon, workSet, start, determinimumIndex, result)
            simplifyRange(epsilon, workSet, determinimumIndex, finish, result)
        }
    }

    /**
     * Simplify the given list based on the given epsilon based on the Ramer-Douglas-Peucker algorithm.
     * @param epsilon The epsilon to use.
     * @param points The points to evaluate.
     * @return The resulting `ArrayList` of points.
     */
    fun simplify(epsilon: Float, points: List<T>?): ArrayList<T> {
        // Null input gives a new empty list. A list of fewer than two points is returned itself
        // through a cast, so it must then be an ArrayList.
        points ?: return ArrayList()
        if (points.size < 2) return points as ArrayList<T>

        val size = points.size
        val eps2 = epsilon * epsilon
        var count = 1

        val pointList = newFilledList(size)
        val result1 = IntArray(size)
        var trimmed = ArrayList<T>()

        for (i in 0 until size) {
            result1[i] = 0
        }

        // Put the first point (keep the 1rst point)
        pointList[0] = points[0]
        // j is the index of the last kept point. A point is kept when its squared distance from
        // that point reaches eps2, so a run of close points collapses to its first. Example:
        // epsilon 1 and x values 0, 0.5, 1.2, 1.6, 3 keep 0, 1.2 and 3.
        var j = 0
        // Left the first and the last intact
        for (i in 1 until size) {
            val distance = dProvider.squaredDistance(points[i], points[j])
            if (distance >= eps2) {
                pointList[count] = points[i]
                j = i
                count++
            }
        }
        // Put the last point
        if (j < size - 1) {
            pointList[count] = points[size - 1]
            count++
        }
        val newSize = count
        // newSize is the number of filled slots and count becomes the index of the last one.
        // Marking both ends leaves only interior points for simplifyRange to decide, so the output
        // always holds at least two points.
        count--
        // Main call
        result1[count] = 1
        result1[0] = 1
        // Call to the recursive RDP algorithm
        simplifyRange(epsilon, pointList, 0, count, result1)

        // Build the result
        for (i in 0 until newSize) {
            if (result1[i] == 1) {
                trimmed.add(pointList[i])
            }
        }
        return trimmed
    }
}
