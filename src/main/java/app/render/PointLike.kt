package app.render

/** Style of a point shape that can be set from imported style data. */
interface PointLike {

    enum class Size { Small, Medium, Large }

    fun setSize(value: Size)

    /** The waypoint icon code as text; blank for none. */
    fun setIconId(value: String)

    fun setColor3(color: Int)
}
