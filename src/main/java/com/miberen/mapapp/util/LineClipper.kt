package com.miberen.mapapp.util

import android.graphics.RectF
import geo.PointF2
import kotlin.math.sqrt

/**
 * Geometry of line segments in screen coordinates, used to clip lines to the view.
 */
class LineClipper {

    /**
     * Intersection of the segment a0-a1 with the segment b0-b1 (or with the infinite lines when
     * [infinite] is set). The crossing point is written to [result].
     *
     * @return true if they intersect.
     */
    fun intersection(a0: PointF2, a1: PointF2, b0: PointF2, b1: PointF2, infinite: Boolean, result: PointF2): Boolean {
        val d = (a1.x - a0.x) * (b1.y - b0.y) - (a1.y - a0.y) * (b1.x - b0.x)
        if (d == 0f) {
            return false
        }
        val t = ((b0.x - a0.x) * (b1.y - b0.y) - (b0.y - a0.y) * (b1.x - b0.x)) / d
        val u = ((b0.x - a0.x) * (a1.y - a0.y) - (b0.y - a0.y) * (a1.x - a0.x)) / d
        if (!infinite && (t < 0f || t > 1f || u < 0f || u > 1f)) {
            return false
        }
        result.setXY(a0.x + t * (a1.x - a0.x), a0.y + t * (a1.y - a0.y))
        return true
    }

    /**
     * Whether the segment p0-p1 crosses or lies inside the rectangle.
     */
    fun intersectsRect(p0: PointF2, p1: PointF2, rect: RectF): Boolean {
        if (rect.contains(p0.x, p0.y) || rect.contains(p1.x, p1.y)) {
            return true
        }
        val tmp = PointF2()
        val tl = PointF2(rect.left, rect.top)
        val tr = PointF2(rect.right, rect.top)
        val bl = PointF2(rect.left, rect.bottom)
        val br = PointF2(rect.right, rect.bottom)
        return intersection(p0, p1, tl, tr, false, tmp) ||
                intersection(p0, p1, bl, br, false, tmp) ||
                intersection(p0, p1, tl, bl, false, tmp) ||
                intersection(p0, p1, tr, br, false, tmp)
    }

    /**
     * Distance between two points in pixels.
     */
    fun distance(p0: PointF2, p1: PointF2): Float {
        val dx = p1.x - p0.x
        val dy = p1.y - p0.y
        return sqrt(dx * dx + dy * dy)
    }
}
