/*
 * Draws the map objects of one or more geometry collections, highlights a selected object, and
 * draws a colour legend for each collection. drawContent runs through every collection, reads the
 * visible map box into one shared BoundingBox, and draws each group of objects when its flag
 * allows it. It then draws the selected object with its highlight flag and finally the legend.
 * Objects are selected by id through findObject, and screen hits are resolved by findObjectAt,
 * which wraps a hit in a FeatureSelection. The fields mapState and path are scratch objects that
 * every drawOverlay call reuses in turn.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import app.render.MapOverlay as GeoObject
import com.miberen.mapapp.R
import app.render.GeoObjectHelper
import app.render.GeoObjectType
import app.render.GeometryCollection
import app.render.MultiPolygonOverlay
import app.render.PathObject
import app.render.PointObject
import app.render.PolygonObject
import app.res.ids.ResourceIdSetH
import com.miberen.mapapp.MapView
import com.miberen.mapapp.Messages
import geo.BoundingBox
import kotlin.math.max

/**
 * Overlay that draws the objects of the set feature collections.
 *
 */
class MapStateHolder(ctx: Context) : MapOverlay() {
    /**
     * The colour is not fixed here; drawLabels sets it to each legend entry's value just before
     * drawing that entry's swatch.
     */
    private val fillPaint = Paint().apply {
        this.isAntiAlias = true
        this.style = Paint.Style.FILL
    }

    private val bgPaint = Paint().apply {
        this.isAntiAlias = true
        this.color = Color.parseColor("#66ffffff")
        this.style = Paint.Style.FILL
    }

    private val strokePaint = Paint().apply {
        this.isAntiAlias = true
        this.style = Paint.Style.STROKE
        this.color = Color.parseColor("#cc333333")
        this.strokeWidth = ctx.resources.getDimension(R.dimen.g)
    }

    private val textPaint = Paint().apply {
        this.isAntiAlias = true
        this.color = Color.parseColor("#ff111111")
        this.textSize = ctx.resources.getDimension(R.dimen.u)
        this.textAlign = Paint.Align.LEFT
    }

    /**
     * Refilled from the visible map area on each collection pass of drawContent and passed to
     * every drawOverlay call, so no new box is allocated per frame.
     */
    private val mapState = BoundingBox()
    /**
     * Shared scratch path that all path-based objects receive in turn; each drawOverlay call uses
     * it before the next one does.
     */
    private val path = Path()
    private val textBounds = Rect()

    /**
     * Set only through selectById. drawSelected draws it with the highlight flag set to true.
     */
    private var selectedObject: GeoObject<*>? = null
    private val features = arrayListOf<GeometryCollection>()

    /**
     * Each flag gates one list in drawContent: linesVisible gates polygons, areasVisible gates
     * multiPolygons, pointsVisible gates paths, markersVisible gates arcs and objectsVisible gates
     * nodes. labelsVisible gates the legend.
     */
    private var labelsVisible = true
    private var objectsVisible = true
    private var markersVisible = true
    private var pointsVisible = true
    private var linesVisible = true
    private var areasVisible = true

    private val labelPadding: Float

    private val textSize: Float
    /**
     * Dispatches on the concrete type because drawOverlay takes a different scratch argument for
     * each type: Unit for points and the shared path for the others. A selection of any other type
     * draws nothing.
     */
    private fun drawSelected(canvas: Canvas, mapView: MapView, box: BoundingBox) {
        val selected = selectedObject ?: return
        when (selected) {
            is PointObject -> {
                selected.drawOverlay(canvas, mapView, box, Unit, true)
            }
            is PathObject -> {
                selected.drawOverlay(canvas, mapView, box, path, true)

            }
            is PolygonObject -> {
                selected.drawOverlay(canvas, mapView, box, path, true)
            }
            is MultiPolygonOverlay -> {
                selected.drawOverlay(canvas, mapView, box, path, true)
            }
        }
    }


    /**
     * Draws each collection's properties map as a legend anchored to the bottom-left of the view,
     * with one row per key showing a colour swatch and its text from Messages.
     */
    private fun drawLabels(canvas: Canvas, mapView: MapView) {
        if (features.isEmpty()) return
        for (collection in features) {
            // A collection with a null or empty properties map has no legend.
            if (collection.properties.isNullOrEmpty()) continue
            collection.properties?.let {
                val height = (mapView as View).height
                val size = it.size
                // Rows are 1.5 text heights apart. With textSize 30, 3 keys, labelPadding 8 and a
                // view 1000 px tall, lineHeight is 45 and the first baseline is 1000 - 8 - 135 =
                // 857.
                val lineHeight = textPaint.textSize * 1.5f
                var currTop = height - labelPadding - lineHeight * size
                val keys = it.keys.toTypedArray()

                val bg = RectF()
                var maxTextLen = 0
                for (i in 0 until size) {
                    val key = keys[i]
                    textPaint.getTextBounds(key, 0, key.length, textBounds)
                    maxTextLen = max(maxTextLen, textBounds.width())
                }
                // The background is wide enough for the widest key plus the swatch and three
                // paddings. Its top sits two paddings above the first baseline; with the numbers
                // above, it spans y 841 to 992.
                bg.set(0f, 0f, maxTextLen + labelPadding * 3 + textSize, lineHeight * size + labelPadding * 2)
                bg.offset(labelPadding, currTop - labelPadding * 2)
                canvas.drawRect(bg, bgPaint)

                val box = RectF()
                for (i in 0 until size) {
                    val key = keys[i]
                    val txt = Messages.getString(key)

                    // The swatch is a square of side textSize centred on the baseline, moved to x
                    // = 2 * padding and raised by 0.3 of the text size so that it lines up with
                    // the middle of the text.
                    box.set(0f, -textSize / 2f, textSize, textSize / 2f)
                    box.offset(labelPadding * 2, currTop)
                    box.offset(0f, -textPaint.textSize * 0.3f)
                    fillPaint.color = it[key] as Int
                    canvas.drawRect(box, fillPaint)
                    canvas.drawRect(box, strokePaint)

                    canvas.drawText(txt, labelPadding * 3 + textSize, currTop, textPaint)
                    currTop += lineHeight
                }
            }
        }
    }

    /**
     * Searches each collection's nodes, then arcs, then polygons, then multiPolygons, and returns
     * the first object whose overlayId matches.
     */
    private fun findObject(id: Long): GeoObject<*>? {
        if (features.isEmpty()) return null
        synchronized(features) {
            for (collection in features) {
                var obj = collection.nodes.find { it.overlayId == id }
                obj?.let { return it }
                obj = collection.arcs.find { it.overlayId == id }
                obj?.let { return it }
                obj = collection.polygons.find { it.overlayId == id }
                obj?.let { return it }
                obj = collection.multiPolygons.find { it.overlayId == id }
                obj?.let { return it }
            }
        }
        return null
    }

    init {
        labelPadding = ctx.resources.getDimension(R.dimen.d)
        textSize = ctx.resources.getDimension(R.dimen.u)
    }

    fun setAreasVisible(visible: Boolean) {
        areasVisible = visible
    }

    fun setPointsVisible(visible: Boolean) {
        pointsVisible = visible
    }

    fun setObjectsVisible(visible: Boolean) {
        objectsVisible = visible
    }

    fun setLinesVisible(visible: Boolean) {
        linesVisible = visible
    }

    /**
     * Set the features to display.
     * This will replace all currently set features!
     *
     * @param features The features to set.
     */
    fun setFeatures(features: GeometryCollection) {
        synchronized(this.features) {
            this.features.clear()
            this.features += features
        }
    }

    /**
     * The selection is cleared before the search, so an unknown id leaves nothing selected. When
     * no features are set, the current selection stays as it is.
     */
    fun selectById(id: Long) {
        if (features.isNotEmpty()) {
            clearSelection()
            findObject(id)?.let {
                selectedObject = it
            }
        }
    }

    override fun getLabel(ctx: Context): String {
        // The number in brackets is the count of collections, not the count of objects.
        return ctx.getString(ResourceIdSetH.featureCollections) + " (${features.size})"
    }

    /**
     * Draw order decides what lies on top: polygons, multiPolygons, paths, arcs, nodes, then the
     * selected object, then the legend.
     */
    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (features.isEmpty()) return

        synchronized(features) {
            for (collection in features) {
                if (collection.isEmpty) continue

                // Normalizing the visible box once here means every object is drawn against the same
                // normalized bounds.
                mapView.getVisibleBox(mapState)
                mapState.normalize()

                if (linesVisible) {
                    for (p in collection.polygons) {
                        // The selected polygon is skipped here so that drawSelected draws it only
                        // once, in its highlighted form.
                        if (selectedObject != p) {
                            p.drawOverlay(c, mapView, mapState, path)
                        }
                    }
                }

                if (areasVisible) {
                    for (ma in collection.multiPolygons) {
                        ma.drawOverlay(c, mapView, mapState, path)
                    }
                }

                if (pointsVisible) {
                    for (pa in collection.paths) {
                        pa.drawOverlay(c, mapView, mapState, path)
                    }
                }

                if (markersVisible) {
                    for (ar in collection.arcs) {
                        ar.drawOverlay(c, mapView, mapState, Unit)
                    }
                }

                if (objectsVisible) {
                    for (n in collection.nodes) {
                        n.drawOverlay(c, mapView, mapState, Unit)
                    }
                }

                drawSelected(c, mapView, mapState)

                if (labelsVisible) {
                    drawLabels(c, mapView)
                }
            }
        }
    }

    /**
     * Add a 'FeatureCollection' to the current list.
     *
     * @param features The features to add.
     */
    fun addFeatures(features: GeometryCollection) {
        // Collections are deduplicated by owner id, so a second collection with an owner id
        // already listed is ignored. A collection with a null owner is always appended.
        val ownerIds = this.features.map { it.owner?.id }
        features.owner?.apply {
            if (ownerIds.contains(this.id)) return
        }

        synchronized(this.features) {
            this.features += features
        }
    }

    fun clearSelection() {
        selectedObject = null
    }

    /**
     * Tests nodes, then polygons, then multiPolygons, then paths, and considers only objects that
     * are both drawn and visible. The first hit is returned, wrapped with its bounds as the
     * location.
     */
    fun findObjectAt(x: Float, y: Float): MapItem? {
        if (features.isEmpty()) return null
        synchronized(features) {
            for (collection in features) {
                for (node in collection.nodes) {
                    if (node.isDrawn && node.isVisible && node.hitTest(x, y)) {
                        return FeatureSelection(node).also {
                            it.location = node.bounds
                        }
                    }
                }

                for (p in collection.polygons) {
                    if (p.isDrawn && p.isVisible && p.hitTest(x, y)) {
                        return FeatureSelection(p).also {
                            it.location = p.bounds
                        }
                    }
                }

                for (p in collection.multiPolygons) {
                    if (p.isDrawn && p.isVisible && p.hitTest(x, y)) {
                        return FeatureSelection(p).also {
                            it.location = p.bounds
                        }
                    }
                }

                for (p in collection.paths) {
                    if (p.isDrawn && p.isVisible && p.hitTest(x, y)) {
                        return FeatureSelection(p).also {
                            it.location = p.bounds
                        }
                    }
                }
            }
        }
        return null
    }

    fun clearFeatures() {
        synchronized(features) {
            features.clear()
        }
    }

    fun setMarkersVisible(visible: Boolean) {
        markersVisible = visible
    }

    /**
     * Wrapper class to use the feature as search result item.
     *
     * @param gdObject The selected feature.
     */
    class FeatureSelection(gdObject: GeoObject<*>) : MapItem(gdObject.overlayId, GeoObjectHelper.getType(gdObject)) {
        /**
         * The label shows the description, and the subtitle shows the display name or, when that
         * is null, the name of the object's type.
         */
        private val displayName = gdObject.getDisplayName()
        private var description: String?

        init {
            description = gdObject.description ?: gdObject.description
            gdObject.tags?.let {
                extras = HashMap<String, Any>(it)
            }
            // The timestamp field carries the owning collection's owner id, or -1 when the object
            // has no collection or the collection has no owner.
            timestamp = gdObject.collection?.owner?.id ?: -1L
        }

        override fun getLabel(ctx: Context): String? {
            return description
        }

        override fun getSubtitle(ctx: Context): String {
            return displayName ?: GeoObjectType.getLabel(ctx, type)
        }
    }
}
