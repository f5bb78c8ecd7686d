/*
 * Draws search results as numbered circular text markers on the map, with an optional geometry
 * footprint and a highlight ring around the selected one. Setting or removing results clears the
 * built markers, so the next draw finds none, starts a background build and waits for its redraw.
 * Drawing also places each result's hit rectangle, which tap handling reads to pick and highlight
 * a result. The list and selection are saved to and restored from a bundle.
 */
package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import app.overlay.MapOverlay
import app.render.OverlayRenderer
import app.search.SearchResult
import app.track.GeoJsonReader
import com.miberen.mapapp.DimenRes
import com.miberen.mapapp.MapView
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.ui.Anchor
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextItem
import com.miberen.mapapp.ui.VAlign
import geo.PointF2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.Colors
import res.Dimens

/**
 * Shows search results as markers.
 *
 * @param ctx The context.
 */
class SearchResultsOverlay(ctx: Context) : MapOverlay() {

    private val appContext = ctx.applicationContext
    private val resources = ctx.resources
    private val markerSize = resources.getDimension(Dimens.searchMarkerSize)
    private val labelOffset = -1
    private val labelColor = ContextCompat.getColor(ctx, Colors.searchLabel)
    private val labelSize = resources.getDimension(Dimens.searchLabelSize)
    private val fillPaint: Paint
    private val strokePaint: Paint
    private val fillRadius: Float
    private val strokeRadius: Float
    private val hitPadding: Float
    /**
     * Keyed by result and rebuilt after each background build; rectangles are filled in only when
     * the result is drawn.
     */
    private val hitTargets = HashMap<SearchResult, ResultHit>()
    private val markers = HashMap<SearchResult, OverlayRenderer>()

    private var pressed: Boolean = false
    /**
     * ready says drawables match results; loading keeps a second build from starting while one
     * runs.
     */
    private var ready: Boolean = false
    private var loading = false
    var selected: SearchResult? = null

    private var mapView: MapView? = null
    private var helper: GeoJsonReader? = null

    private val results = ArrayList<SearchResult>()
    /**
     * Built markers in the same order as results, so draw pairs them by index.
     */
    private val drawables = ArrayList<TextItem>()

    private val tmpPoint = PointF2()

    init {
        val fillPaint = Paint()
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL_AND_STROKE
        fillPaint.strokeWidth = resources.getDimension(DimenRes.highlightStrokeWidth)
        fillPaint.color = ContextCompat.getColor(ctx, Colors.searchHighlightFill)
        this.fillPaint = fillPaint

        val strokePaint = Paint()
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = resources.getDimension(DimenRes.highlightStrokeWidth)
        strokePaint.color = ContextCompat.getColor(ctx, Colors.searchHighlightStroke)
        this.strokePaint = strokePaint

        fillRadius = resources.getDimension(DimenRes.highlightFillRadius)
        strokeRadius = resources.getDimension(DimenRes.highlightStrokeRadius)

        hitPadding = ctx.resources.getDimension(Dimens.searchHitPadding)

    }

    /**
     * Obtain a [GeoJsonReader] for generating the geometries for the result marker.
     */
    private fun obtainHelper(context: Context): GeoJsonReader {
        val existing = helper
        // The reader is created lazily on first need and then reused for every later build.
        return if (existing != null) existing
        else {
            val h = GeoJsonReader(context)
            helper = h
            h
        }
    }

    /**
     * Builds the result markers and geometries in the background.
     */
    private fun loadResults() {
        // Draw calls this on every frame while drawables are empty, so the flag makes repeated
        // calls return at once until the build finishes.
        if (loading) return

        loading = true

        CoroutineScope(Dispatchers.Main).launch {
            val built = ArrayList(results)
            val fetchedList = withContext(Dispatchers.Default) {

                val l = ArrayList<TextItem>()
                // A result without a label gets its one-based position, and that label is written
                // back so it stays the same on later builds; the third result, for example,
                // becomes 3.
                built.forEachIndexed { index, sr ->
                    val label = sr.label ?: (index + 1).toString()
                    sr.label = label
                    val t = TextItem(
                        appContext,
                        label,
                        markerSize,
                        labelOffset,
                        labelColor,
                        HAlign.CENTER,
                        VAlign.CENTER,
                        labelSize
                    )
                    t.setShapeType(Anchor.BubbleShape.Circle)
                    l.add(t)

                    // results without a footprint have no geometry to draw
                    val geom = sr.geoJson ?: return@forEachIndexed

                    val helper = obtainHelper(appContext)
                    val o = helper.readGeometries(appContext, geom)
                    val renderer = OverlayRenderer()
                    renderer.setOverlayCollection(o)
                    markers[sr] = renderer
                }

                // Hit targets are replaced with fresh empty rectangles, which stay empty until the
                // next draw places them.
                hitTargets.clear()
                built.forEach { hitTargets[it] = ResultHit(it) }

                l
            }

            // Swapping on the main thread under the list's lock replaces the old markers in one
            // step. Results set or removed during the build leave its markers unused, and the next
            // draw builds them again.
            if (built == results) {
                synchronized(drawables) {
                    drawables.clear()
                    drawables.addAll(fetchedList)
                }

                ready = true
            }
            loading = false
            mapView?.redraw()
        }
    }

    /**
     * Handles a [MotionEvent].
     *
     * @param event The event.
     *
     * @return 'true' if the touched happened on the overlay, 'false' otherwise.
     */
    fun handleTap(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (results.isEmpty()) return false
                pressed = false
                // The first rectangle containing the touch wins; since the map is unordered,
                // overlapping targets give no fixed preference.
                hitTargets.forEach {
                    if (it.value.hitRect.contains(event.x, event.y)) {
                        pressed = true

                        // keep track of selected marker
                        selected?.let { h ->
                            if (markers.containsKey(h))
                                markers[h]?.setDrawInteractive(false)
                        }
                        // The previous selection loses interactive drawing before the new one
                        // gains it, so at most one footprint is drawn interactive.
                        selected = it.value.result
                        if (markers.containsKey(selected)) {
                            markers[selected]?.setDrawInteractive(true)
                        }

                        return true
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> return pressed
            MotionEvent.ACTION_UP -> {
                // An up ends the press and is consumed only if the matching down hit a marker.
                if (pressed) {
                    pressed = false
                    return true
                }
            }
        }
        return false
    }

    /**
     * Remove this result.
     *
     * @param result The result.
     *
     * @return The number of remaining results.
     */
    @Synchronized
    fun removeResult(result: SearchResult): Int {
        // Dropping the selected result also clears the selection, so no stale highlight is drawn.
        if (selected != null && result == selected) {
            selected = null
        }
        results.remove(result)
        // Clearing drawables forces a rebuild on the next draw, keeping labels and markers aligned
        // with the shorter list.
        drawables.clear()
        ready = false
        return results.size
    }

    /**
     * Update the result to display.
     *
     * @param newResults The new set of results.
     */
    @Synchronized
    fun setResults(newResults: List<SearchResult>) {
        results.clear()
        results.addAll(newResults)

        drawables.clear()
        ready = false
    }

    override fun getLabel(ctx: Context): String {
        return ctx.getString(StringIds.searchResults)
    }

    override fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {

        if (results.isEmpty()) {
            return
        }

        this.mapView = mapView

        // No markers yet: this starts the build and skips the frame, and the build's redraw brings
        // the next one.
        if (drawables.isEmpty()) {
            loadResults()
            return
        }

        if (ready) {
            drawables.forEachIndexed { index, drawable ->
                val p = results[index]
                markers[p]?.draw(canvas, mapView, matrix)
                // Projects the result's latitude and longitude into screen coordinates in
                // tmpPoint, which the highlight, label and hit rectangle all use.
                mapView.zoomAt(p.latitude, p.longitude, tmpPoint, true)
                if (selected != null && p == selected) {
                    canvas.drawCircle(tmpPoint.x, tmpPoint.y, fillRadius, fillPaint)
                    canvas.drawCircle(tmpPoint.x, tmpPoint.y, strokeRadius, strokePaint)
                }
                drawable.draw(canvas, tmpPoint.x, tmpPoint.y)
                hitTargets[p]?.apply {
                    // The hit rectangle becomes a square around the marker point, twice the
                    // padding wide: a point at 100,50 with padding 20 gives 80,30 to 120,70.
                    hitRect.set(tmpPoint.x, tmpPoint.y, tmpPoint.x, tmpPoint.y)
                    hitRect.inset(-hitPadding, -hitPadding)
                }
            }
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {

        val k = joinKey(key, SEARCHRESULTS_EXTRA_KEY)
        // If nothing was saved under this key, the current results stay as they are, and an empty
        // saved list does the same.
        if (!savedInstanceState.containsKey(k)) return

        savedInstanceState.getParcelableArrayList<SearchResult>(k)?.let {
            if (it.isEmpty()) return@restoreState

            setResults(it.toList())


            val hpkey = joinKey(key, "hpos")
            if (savedInstanceState.containsKey(hpkey)) {
                savedInstanceState.getInt(hpkey).also {
                    if (it != -1)
                        // The saved selection is a position in the restored list, and -1 means
                        // none.
                        selected = results[it]
                }
            }
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        if (results.isEmpty()) return

        // The list and the selected position are stored under keys joined to the caller's key,
        // matching what restoreState reads.
        outState.putParcelableArrayList(joinKey(key, SEARCHRESULTS_EXTRA_KEY), results)

        selected?.let {
            val pos = results.indexOf(it)
            // The position is stored only while the selection is still in the list, so restoring
            // indexes a result that was saved.
            if (pos != -1) {
                // keep the position of the selected result in the result list for later
                outState.putInt(joinKey(key, "hpos"), pos)
            }
        }
    }

    private class ResultHit(val result: SearchResult, val hitRect: RectF = RectF())

    companion object {
        private const val SEARCHRESULTS_EXTRA_KEY = "searchresults"
    }

}
