/*
 * Maps "end" to EndSegment and any other string, null included, to StartSegment.
 */
package geo

enum class SegmentType(val value:String) {
    StartSegment("start"),
    EndSegment("end");

    companion object {
        fun fromValue(value: String?): SegmentType = when (value) {
            EndSegment.value -> EndSegment
            else -> StartSegment
        }
    }
}
