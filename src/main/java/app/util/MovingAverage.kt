package app.util

/**
 * Average of the last [size] values added.
 */
class MovingAverage(private val size: Int = 5) {

    private val values = ArrayDeque<Float>()
    private var sum = 0f

    /** Adds [value] and returns the average of the last [size] values. */
    fun add(value: Float): Float {
        values.addLast(value)
        sum += value
        if (values.size > size) sum -= values.removeFirst()
        return average
    }

    val average: Float
        get() = if (values.isEmpty()) 0f else sum / values.size

    fun reset() {
        values.clear()
        sum = 0f
    }
}
