package app.render

/** Style of a line shape that can be set from imported style data. */
interface Drawable2 {
    fun setColor2(color: Int)

    /** Line opacity, 0..1. */
    fun setAlpha2(alpha: Float)

    fun getAlpha2(): Float

    /** Line width as a factor of the default width. */
    fun setStrokeWidth(factor: Float)
}
