package app.util

/**
 * Stores an index interval (start, end) of a route instruction as text "start,end", and names
 * the SQL aggregate functions used on the track tables.
 */
object IntervalCodec {

    /** An SQL aggregate function. */
    enum class AggregateFunction(private val sqlName: String) {
        MIN("MIN"),
        MAX("MAX"),
        COUNT("COUNT"),
        SUM("SUM");

        /** The function's SQL name. */
        fun sqlName(): String = sqlName
    }

    /** The text form of [values]: the numbers separated by commas. */
    fun encode(values: IntArray): String = values.joinToString(",")

    /** The numbers of a text written by [encode]; null if [text] is null or malformed. */
    fun decode(text: String?): IntArray? {
        if (text.isNullOrBlank()) return null
        val parts = text.split(",")
        val result = IntArray(parts.size)
        for ((i, p) in parts.withIndex()) {
            result[i] = p.trim().toIntOrNull() ?: return null
        }
        return result
    }
}
