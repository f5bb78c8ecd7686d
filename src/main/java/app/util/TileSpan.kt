package app.util

/**
 * A rectangular range of tiles of one zoom level (inclusive tile indices).
 */
class TileSpan(
    var zoom: Int = 0,
    var minX: Long = 0,
    var minY: Long = 0,
    var maxX: Long = -1,
    var maxY: Long = -1
) {
    val tileCount: Long
        get() = if (maxX < minX || maxY < minY) 0 else (maxX - minX + 1) * (maxY - minY + 1)

    fun contains(x: Long, y: Long): Boolean = x in minX..maxX && y in minY..maxY
}
