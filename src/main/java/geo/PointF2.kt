/*
 * Mutable float pair whose property accessors are renamed to xValue and yValue on the JVM, so the
 * explicit getX, getY, setX and setY methods can exist without signature clashes.
 */
package geo

class PointF2(
    @get:JvmName("xValue") @set:JvmName("xValue") var x: Float = 0f,
    @get:JvmName("yValue") @set:JvmName("yValue") var y: Float = 0f
) {

    constructor(other: PointF2) : this(other.x, other.y)

    fun getX() = x

    fun getY() = y

    /**
     * Returns this, so calls can be chained.
     */
    fun setXY(x: Float, y: Float) = apply {
        this.x = x
        this.y = y
    }

    fun setFromPoint(pointF: PointF2) = setXY(pointF.x, pointF.y)

    fun set(other: PointF2) = setFromPoint(other)

    fun setX(x: Float) {
        this.x = x
    }

    fun setY(y: Float) {
        this.y = y
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PointF2) return false

        // compareTo makes NaN equal to NaN and 0f differ from -0f, matching the Float.hashCode
        // used below.
        if (x.compareTo(other.x) != 0) return false
        if (y.compareTo(other.y) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun toString(): String {
        return "APointF(x=$x, y=$y)"
    }

}
