/*
 * Lists the four overlay geometry kinds, each with a fixed integer code. It also maps each kind to
 * a localized label string.
 */
package app.render

import android.content.Context
import app.res.ids.ResourceIdSetH

enum class GeoObjectType(private val code: Int) {
    Point(0),
    Path(1),
    Polygon(2),
    MultiPolygon(3);

    fun getCode() = code

    companion object {
        fun fromCode(code: Int): GeoObjectType {
            // first throws NoSuchElementException when no constant has the code, for example
            // fromCode(4).
            return values().first { it.getCode() == code }
        }

        fun getLabel(ctx: Context, type: GeoObjectType): String {
            return when (type) {
                Point -> ctx.getString(AppRes.CommonStrings.point)
                Path -> ctx.getString(AppRes.CommonStrings.path)
                Polygon -> ctx.getString(AppRes.CommonStrings.polygon)
                MultiPolygon -> ctx.getString(ResourceIdSetH.multi_polygon)
            }
        }
    }
}
