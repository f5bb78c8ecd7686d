/*
 * Lets a RectF test a PointF2 by passing its x and y to contains.
 */
package geo

import android.graphics.RectF

fun RectF.containsPoint(p: PointF2): Boolean {
    return contains(p.x, p.y)
}
