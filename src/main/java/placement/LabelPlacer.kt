package placement

import geo.PointF2
import geo.Vector2D
import kotlin.math.sqrt

/**
 * Picks the side of a marker for its label, away from the lines to the previous and the next point:
 * 2 above, 4 right, 8 below, 16 left of the marker.
 */
class LabelPlacer {

    fun place(marker: PointF2, previous: Vector2D?, next: Vector2D?): Int {
        var best = SIDES[0]
        var bestScore = Double.MAX_VALUE
        for (i in SIDES.indices) {
            val score = maxOf(cover(marker, previous, DX[i], DY[i]), cover(marker, next, DX[i], DY[i]))
            if (score < bestScore) {
                bestScore = score
                best = SIDES[i]
            }
        }
        return best
    }

    /** Cosine between the side's direction and the line to [other] (-1 when there is no line). */
    private fun cover(marker: PointF2, other: Vector2D?, dx: Double, dy: Double): Double {
        if (other == null) return -1.0
        val vx = other.x - marker.x
        val vy = other.y - marker.y
        val len = sqrt(vx * vx + vy * vy)
        if (len == 0.0) return -1.0
        return (vx * dx + vy * dy) / len
    }

    private companion object {
        val SIDES = intArrayOf(2, 4, 8, 16)
        val DX = doubleArrayOf(0.0, 1.0, 0.0, -1.0)
        val DY = doubleArrayOf(-1.0, 0.0, 1.0, 0.0)
    }
}
