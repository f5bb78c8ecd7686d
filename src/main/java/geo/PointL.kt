/*
 * Mutable pair of Long coordinates with value equality on x and y. Accessors are renamed to xValue
 * and yValue on the JVM so the explicit getX, getY, setX and setY methods do not clash with them.
 */
package geo

class PointL(
    @get:JvmName("xValue") @set:JvmName("xValue") var x: Long = 0L,
    @get:JvmName("yValue") @set:JvmName("yValue") var y: Long = 0L
) {

    fun getX() = x

    fun getY() = y

    fun setX(x: Long) {
        this.x = x
    }

    fun setY(y: Long) {
        this.y = y
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PointL) return false

        if (x != other.x) return false
        if (y != other.y) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun toString(): String {
        return "APointL(x=$x, y=$y)"
    }
}
