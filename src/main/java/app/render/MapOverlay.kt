/*
 * Defines the base for drawable map geometries: shared title, description and tag data, visibility
 * flags and a typed draw call whose scratch object type T each subclass fixes. Renderers hold
 * overlays without knowing T, so they call drawOverlay, which casts the scratch object and
 * forwards it to draw. Draw implementations such as MultiPolygonOverlay's write isDrawn to record
 * whether anything was painted.
 */
package app.render

import android.content.Context
import android.graphics.Canvas
import com.miberen.mapapp.MapView
import geo.BoundingBox
import geo.GeoPoint
import org.json.JSONObject
import java.util.Locale

/**
 * Base class for all entities that get drawn as an overlay.
 */

abstract class MapOverlay<T>(
    val overlayId: Long
) {

    /**
     * The default reports no hit; MultiPolygonOverlay overrides it by asking each of its polygons.
     */
    open fun hitTest(x: Float, y: Float): Boolean = false

    abstract val bounds: GeoPoint

    abstract fun getLabel(ctx: Context): String?

    var title: String? = null
        set(value) {
            field = value
            collection?.findProperty(overlayId, "title")
        }

    var description: String? = null
        set(value) {
            field = value
            collection?.findProperty(overlayId, "description")
        }

    var collection: GeometryCollection? = null

    var tags: HashMap<String, String>? = null

    var isDrawn = false

    var isVisible = true
    var isInteractive = true

    abstract fun toGeoJson(): JSONObject

    fun getDisplayName(): String? {
        // A non-null title always wins. Otherwise the first tag whose key, trimmed and lowercased,
        // equals "name" supplies the value, so a key " Name " matches. The result is null when
        // there is no title, the tags are null or empty, or no such key exists.
        return title?.let { return it }
            ?: tags?.let { nnTags ->
                if (nnTags.isEmpty()) return@let null
                // HashMap iteration order is undefined, so if several keys normalize to "name",
                // which one is picked is arbitrary.
                nnTags.keys.find {
                    it.trim().lowercase(Locale.ROOT) == "name"
                }?.let { key ->
                    return nnTags[key]
                }
            }
    }

    fun toJson(): JSONObject? {
        val json = JSONObject()
        title?.let { json.put("title", it) }
        description?.let { json.put("description", it) }
        // Tags are written after the title and description at the same level, so a tag keyed
        // "title" or "description" replaces that value.
        tags?.entries?.forEach {
            json.put(it.key, it.value)
        }
        // Returns null instead of an empty object when nothing was set.
        return if (json.length() > 0) json else null
    }

    /** Draws the object; [reuse] is a scratch object of the subclass's kind (e.g. a Path). */
    abstract fun draw(
        c: Canvas,
        mapView: MapView,
        mapBbox: BoundingBox,
        reuse: T,
        highlighted: Boolean,
        style: PaintStyle?
    )

    /** [draw] for callers that hold the object without its type argument. */
    @Suppress("UNCHECKED_CAST")
    open fun drawOverlay(
        canvas: Canvas,
        mapView: MapView,
        mapBbox: BoundingBox,
        o: Any,
        interactive: Boolean = false,
        style: PaintStyle? = null
    ) {
        // T is erased at runtime, so this cast checks nothing here. A scratch object of the wrong
        // kind fails later, inside the subclass's draw. The interactive flag arrives as draw's
        // highlighted argument.
        draw(canvas, mapView, mapBbox, o as T, interactive, style)
    }

}
