/*
 * Rectangle with Long edges, built around a center point by its companion factories, with value
 * equality over all four edges.
 */
package geo

class Rect2(
    private var left: Long,
    private var top: Long,
    private var right: Long,
    private var bottom: Long
) {
    fun getBottom() = bottom
    fun getLeft() = left
    fun getRight() = right
    fun getTop() = top

    companion object {
        /**
         * size is half the side: size 5 gives width 10 and edges at the center minus and plus 5.
         * size * 2 is Int arithmetic and can overflow for very large sizes.
         */
        fun fromCenterSquare(centerX: Long, centerY: Long, size: Int): Rect2 {
            return fromCenterSize(centerX, centerY, size * 2, size * 2)
        }

        fun fromCenterSize(centerX: Long, centerY: Long, width: Int, height: Int): Rect2 {
            // Integer division drops odd remainders: width 7 gives wStep 3, so the rectangle spans
            // only 6.
            val wStep = (width / 2L).toLong()
            val hStep = (height / 2L).toLong()
            val left = centerX - wStep
            val top = centerY - hStep
            val right = centerX + wStep
            val bottom = centerY + hStep

            return Rect2(left, top, right, bottom)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other == null || javaClass != other.javaClass) return false

        other as Rect2

        if (left != other.left) return false
        if (top != other.top) return false
        if (right != other.right) return false
        if (bottom != other.bottom) return false

        return true
    }

    override fun hashCode(): Int {
        var result = left
        result = 31 * result + top
        result = 31 * result + right
        result = 31 * result + bottom
        // Combines the edges as a Long and keeps only the low 32 bits.
        return result.toInt()
    }

    override fun toString(): String {
        return "left: $left, top: $top - right: $right, bottom: $bottom"
    }

}
