/*
 * Mutable 2D vector: normalize, subtract and scale change it in place and return it for chaining,
 * and set is the only outside way to assign x and y.
 */
package geo

import kotlin.math.atan2

// Class to represent a 2D vector
class Vector2D {
    var x: Double = 0.0
        private set
    var y: Double = 0.0
        private set

    fun normalize(): Vector2D {
        val length = length
        if (length == 0.0) {
            return this
        }
        x /= length
        y /= length
        return this
    }

    fun getAngleDegrees(): Float {
        // Measured counterclockwise from the x axis into 0 to 360: (0, -1) gives -90, shifted to
        // 270.
        var angle = Math.toDegrees(atan2(y, x)).toFloat()
        if (angle < 0) {
            angle += 360f
        }
        return angle
    }

    fun set(x: Float, y: Float): Vector2D {
        this.x = x.toDouble()
        this.y = y.toDouble()
        return this
    }

    val length: Double
        get() = Math.sqrt(x * x + y * y)


    fun subtract(loc: Vector2D): Vector2D {
        x -= loc.x
        y -= loc.y
        return this
    }

    fun scale(scale: Double): Vector2D {
        x *= scale
        y *= scale
        return this
    }
}
