package app.render

/** Style of an area shape (contour and fill) that can be set from imported style data. */
interface PolygonLike {
    /** Contour width as a factor of the default width. */
    fun setStrokeWidth(factor: Float)

    /** Contour opacity, 0..1. */
    fun getAlpha3(): Float

    fun setAlpha3(alpha: Float)

    /** Contour color. */
    fun setColor4(color: Int)

    /** Fill opacity, 0..1. */
    fun getStrokeAlpha(): Float

    fun setStrokeAlpha(alpha: Float)

    /** Fill color. */
    fun setStrokeColor(color: Int)
}
