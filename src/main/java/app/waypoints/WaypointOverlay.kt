/*
 * Draws waypoint markers on the map and keeps a parallel list of per-waypoint entries that cache
 * each marker's last pixel position, short name and label bounds. Each drawContent pass converts
 * visible waypoints to pixels, draws icons and non-overlapping names, then draws the focused
 * waypoint last, either with an info bubble or as a highlighted icon. Tap handling hit-tests
 * against the positions cached by the most recent draw, so a waypoint can be tapped only once it
 * has been drawn. The waypoint list and the entry list must change together: the add, set and
 * clear methods rebuild both, and removal filters both by id. Focus, hidden ids and waypoint ids
 * are written to a Bundle under keys derived from one base key.
 */
package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.overlay.MapOverlay
import app.util.DistanceCalculator
import app.util.DistanceFormatter
import app.util.LocationProvider2
import app.util.TextUtils2
import app.util.UnitFormatter
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordProvider
import com.miberen.mapapp.MapView
import com.miberen.mapapp.OutlinedTextPainter
import com.miberen.mapapp.R
import com.miberen.mapapp.WaypointIcons
import com.miberen.mapapp.ui.Anchor
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VAlign
import geo.BoundingBox
import geo.FolderItem
import geo.PointF2
import geo.Waypoint
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Map overlay that displays waypoint markers.
 *
 * Handles rendering of waypoint icons, labels (including multi-line info bubbles
 * showing altitude, distance, bearing, and coordinates), focus highlighting,
 * touch interaction for tapping waypoints, and label placement that avoids
 * overlapping labels. Supports show/hide filtering per waypoint and saving
 * and restoring its state.
 *
 * @param ctx Android [Context] for resource loading.
 * @param textSize Initial label text size in pixels.
 */
class WaypointOverlay(ctx: Context, textSize: Float) : MapOverlay() {
    /**
     * Application context used for string lookups, the last-location query and coordinate
     * formatting in buildLabelText, and for the bubble and the restore job.
     */
    private val appContext = ctx.applicationContext
    private val iconProvider = WaypointIcons(ctx)
    private val unitFormatter = DistanceFormatter()
    /**
     * Used for the bubble's offset and corner radius, and halved for its arrow height.
     */
    private val labelMargin = ctx.resources.getDimension(R.dimen.label_margin_small)

    private val strokePaint: Paint
    private var mapView: MapView? = null
    /**
     * Lazy because createBubble reads strokePaint, which is only assigned later in the init block.
     */
    private val bubbleView by lazy { createBubble(textSize, ctx) }
    /**
     * Subtracted from the requested text size for plain labels only. For example, a size of 40
     * with an offset of 6 gives labels of 34 while the bubble keeps 40.
     */
    private val bubbleOffset = ctx.resources.getDimension(R.dimen.label_padding_icon_bubble_side)
    private val textBox: OutlinedTextPainter
    private val waypoints = ArrayList<Waypoint>()
    private val distanceCalc by lazy { DistanceCalculator() }
    /**
     * Parallel to waypoints, with one entry per waypoint. Being copy-on-write, iteration in
     * drawContent and findWaypointAt runs on a snapshot and does not throw when entries are added
     * or removed meanwhile.
     */
    private val waypointEntries = CopyOnWriteArrayList<WaypointEntry>()
    private var showLabels = true
    private var isLoading = false
    private var loadJob: Job? = null
    val waypointCount: Int
        get() = waypoints.size
    var focused: Waypoint? = null
        private set

    fun getWaypoints(): List<Waypoint> = Collections.unmodifiableList(waypoints)

    /**
     * Entry matched to focused by id. When it is null, drawContent draws nothing special for the
     * focused waypoint.
     */
    private var focusedLabel: WaypointEntry? = null
    private val tmpPoint = PointF2()
    private val viewBounds = BoundingBox()
    /**
     * Entries drawn in the current pass; overlapsVisible checks new labels only against these.
     */
    private val visibleEntries = HashSet<WaypointEntry>()
    private val hitRect = RectF()
    /**
     * True from an ACTION_DOWN that hit a waypoint until the next ACTION_UP, so that MOVE and UP
     * of the same gesture are consumed.
     */
    private var touchActive = false
    /**
     * Ids of hidden waypoints. These are skipped when drawing, when hit-testing and by isVisible.
     */
    private var hiddenIds = CopyOnWriteArrayList<Long>()

    private var labelStyle: LabelStyle = LabelStyle.Bubble

    init {
        strokePaint = Paint().apply {
            this.isAntiAlias = true
            this.style = Paint.Style.STROKE
            this.color = ContextCompat.getColor(ctx, R.color.bubble_stroke)
            strokeWidth = ctx.resources.getDimension(R.dimen.bubble_stroke_width)
        }

        textBox = OutlinedTextPainter(ctx).apply {
            setTextColor(Color.parseColor("#ff333333"))
            setStrokeColor(Color.parseColor("#cceeeeee"))
            // Plain labels are drawn smaller than the bubble text by bubbleOffset.
            setTextSize(textSize - bubbleOffset)
            transliterationMode = 42
        }

        zIndex = 300
    }

    /**
     * Result holder for placeBubble: the bubble's anchor point and its vertical alignment. A
     * single instance, labelPlacement, is reused on every draw.
     */
    private class LabelPlacement {
        var offsetX = 0f
        var offsetY = 0f
        var anchor = VAlign.BOTTOM
    }

    /**
     * Stores the pixel position on the entry; findWaypointAt and the bubble placement read it
     * later.
     */
    private fun placeLabel(entry: WaypointEntry, pos: PointF2) {
        entry.position.set(pos)
    }

    /**
     * Draw a single waypoint entry (icon and optional label).
     *
     * @param highlight If true, use the focused (highlighted) icon instead of normal.
     */
    private fun drawEntry(
        canvas: Canvas,
        mapView: MapView,
        entry: WaypointEntry,
        bounds: BoundingBox,
        withLabel: Boolean,
        clipToBounds: Boolean,
        highlight: Boolean
    ) {
        val point = entry.waypoint.point
        // A clipped entry is marked not drawn, so it cannot be tapped until a later pass draws it.
        // The focused entry passes clipToBounds false and so always gets a fresh position.
        if (clipToBounds && !bounds.containsGPoint(point)) {
            entry.isDrawn = false
            return
        }
        mapView.toPixel(point, tmpPoint)
        placeLabel(entry, tmpPoint)

        drawIcon(canvas, entry.waypoint, tmpPoint, highlight)

        if (withLabel) {
            drawLabel(canvas, entry, tmpPoint, highlight)
        }
        // Added only after drawLabel, so the overlap test never compares an entry with itself.
        // Labels drawn earlier in the pass win, and later overlapping ones are skipped.
        visibleEntries.add(entry)
        entry.isDrawn = true
    }

    private fun drawIcon(canvas: Canvas, waypoint: Waypoint, pos: PointF2, highlight: Boolean) {
        // The icon is chosen by rank and drawn at labelScale, the same scale hitTest uses.
        iconProvider.drawByCode(canvas, waypoint.rank, pos.x, pos.y, labelScale, highlight)
    }

    private fun drawLabel(canvas: Canvas, entry: WaypointEntry, pos: PointF2, highlight: Boolean) {
        entry.text?.also { label ->
            val x = pos.x
            // Places the label below the icon: iconOffset covers the icon's part below its anchor
            // plus the ring, and 1.1 text sizes are added on top. For example, an offset of 24 and
            // a text size of 20 give y = pos.y + 46.
            val y = pos.y + entry.iconOffset + (textBox.getTextSize() * 1.1f)
            val draw = if (showLabels) {
                // Measures into entry.bounds, centers the rectangle on x with its bottom edge at
                // y, and suppresses the label if it intersects one already shown in this pass.
                // Without showLabels the label is drawn with no overlap check.
                textBox.measureText(label, entry.bounds)
                val rect = entry.bounds
                rect.offsetTo(x.toInt(), y.toInt())
                rect.offset(-rect.width() / 2, -rect.height())
                !overlapsVisible(entry)
            } else true
            if (draw) {
                canvas.save()
                canvas.translate(x, y)
                textBox.drawText(canvas, label, 0f, 0f)
                canvas.restore()
                entry.isLabelShown = true
            }
        }
    }

    /** Position the info bubble above or below the icon, depending on where the waypoint is on screen. */
    private fun placeBubble(
        mapView: MapView,
        waypoint: Waypoint,
        pos: PointF2,
        placement: LabelPlacement
    ): LabelPlacement {
        // Throws NullPointerException if no icon exists for the rank.
        val icon = iconProvider.getIconByCode(waypoint.rank)!!
        val lowerLimit = (mapView as View).height * 0.75
        // Waypoints in the bottom quarter of the view get a TOP-aligned bubble anchored at the
        // icon's top edge; all others get BOTTOM anchored below the icon and its ring. For
        // example, with a view height of 1000, a y of 800 exceeds 750 and yields TOP with an
        // offset of -anchorY * height.
        placement.anchor = if (pos.y > lowerLimit) VAlign.TOP else VAlign.BOTTOM
        val offset = when (placement.anchor) {
            VAlign.BOTTOM -> {
                val below = (1f - icon.anchorY) * icon.height
                icon.ringRadius + below
            }
            VAlign.TOP -> -icon.anchorY * icon.height
            else -> 0f
        }
        placement.offsetX = pos.x
        placement.offsetY = pos.y + offset
        return placement
    }

    /**
     * Builds newline-separated lines: the name (or "…" if blank), a non-blank description, then
     * altitude, distance, bearing and coordinates, each gated by labelConfig. Distance and bearing
     * appear only when a last known location exists; the bearing runs from that location to the
     * waypoint.
     */
    private fun buildLabelText(waypoint: Waypoint): String {
        val name = waypoint.name
        val builder = StringBuilder(if (name.isBlank()) "…" else name)
        waypoint.description?.let { desc ->
            if (!desc.isBlank()) builder.append("\n").append(desc)
        }
        if (labelConfig.showAlt && waypoint.hasAltitude()) {
            builder.append("\n").append(appContext.getString(R.string.alt)).append(": ").append(
                UnitFormatter.formatElevation(waypoint.altitude, unitFormatter).format(appContext)
            )
        }
        if (labelConfig.showDistance || labelConfig.showBearing) {
            val location = LocationProvider2.getLastLocation(appContext)
            if (location != null) {
                if (labelConfig.showDistance) {
                    builder.append("\n").append(appContext.getString(R.string.distance)).append(": ").append(
                        UnitFormatter.formatDistanceDefault(
                            distanceCalc.distanceBetween(waypoint.location, location), unitFormatter
                        ).format(appContext)
                    )
                }
                if (labelConfig.showBearing) {
                    builder.append("\n").append(appContext.getString(R.string.bearing)).append(": ").append(
                        UnitFormatter.formatPlain(
                            distanceCalc.bearingTo(location, waypoint.location).toFloat(), unitFormatter
                        ).toDisplayString(appContext, DistanceFormatter.Style.NORMAL)
                    )
                }
            }
        }

        if (labelConfig.showCoords) builder.append("\n").append(
            dataSource.formatLocationPoint(waypoint.location)
        )

        return builder.toString()
    }

    private fun getBubble(): TextLabel {
        return bubbleView
    }

    private var labelConfig = LabelConfig()
    private var labelsEnabled = true
    private var touchLocked = false

    /**
     * Matches by id rather than by instance, so it still finds the entry after updateWaypoint
     * replaces the object. It returns the first match.
     */
    private fun findEntry(waypoint: Waypoint): WaypointEntry? =
        waypointEntries.find { it.waypoint.id == waypoint.id }

    private val dataSource by lazy { createDataSource() }
    /**
     * An empty array stands in when FolderItem returns null.
     */
    private fun toLongArray(list: List<Waypoint>): LongArray = FolderItem.toIdArray(list) ?: LongArray(0)

    private fun overlapsVisible(entry: WaypointEntry): Boolean {
        if (visibleEntries.isEmpty()) return false
        // Only labels actually shown count, so a label suppressed for overlapping blocks no
        // others. Rect.intersects with four coordinates needs a real overlap, so labels that
        // merely touch at an edge both show.
        return visibleEntries.any { other ->
            other.isLabelShown && entry.bounds.let { rect ->
                other.bounds.intersects(
                    rect.left,
                    rect.top,
                    rect.right,
                    rect.bottom
                )
            }
        }
    }

    /**
     * Builds the icon's scaled rectangle around its anchor and widens it symmetrically to at least
     * minLabelWidth; the height is never widened. For example, a 20x30 icon at scale 1.5 with
     * anchor (0.5, 1) spans x ±15 and y from pos.y-45 to pos.y. A minimum width of 48 then adds 9
     * on each side.
     */
    private fun hitTest(icon: WaypointIcons.MapIcon, pos: PointF2, x: Float, y: Float): Boolean {
        val scaledWidth = icon.width * labelScale
        val scaledHeight = icon.height * labelScale
        hitRect.set(pos.x, pos.y, pos.x + scaledWidth, pos.y + scaledHeight)
        hitRect.offset(-(scaledWidth * icon.anchorX), -(scaledHeight * icon.anchorY))
        if (hitRect.width() < minLabelWidth) {
            val inset = (minLabelWidth - hitRect.width()) / 2f
            hitRect.inset(-inset, 0f)
        }
        return hitRect.contains(x, y)
    }

    /**
     * Add waypoints to the overlay, skipping duplicates at the same location.
     */
    @Synchronized
    fun addWaypoints(waypointsToAdd: List<Waypoint>) {
        for (wp in waypointsToAdd) {
            // Compared against every waypoint held so far, including ones added earlier in this
            // same call, so the first of several same-location waypoints is kept.
            if (waypoints.none { it.isSameLocation(wp) }) {
                waypoints.add(wp)
                waypointEntries.add(WaypointEntry(wp, iconProvider.getIconByCode(wp.rank)!!))
            }
        }
    }

    /** Clear the currently focused (highlighted) waypoint. */
    fun clearFocus() {
        if (focused != null) {
            setFocused(null)
        }
    }

    /** Check if any waypoint has children. */
    fun hasFlagged(): Boolean = waypoints.any { it.hasChildren }

    /** Check if any waypoint has no children. */
    fun hasUnflagged(): Boolean = waypoints.any { !it.hasChildren }

    /** Get the current label content configuration. */
    fun getLabelConfig(): LabelConfig = labelConfig

    /**
     * Find the waypoint at the given screen coordinates, if any.
     *
     * @param x Screen X coordinate.
     * @param y Screen Y coordinate.
     * @return The tapped [Waypoint], or null if none found.
     */
    fun findWaypointAt(x: Float, y: Float): Waypoint? {
        for (entry in waypointEntries) {
            // Uses isDrawn from the last draw pass. The first matching entry in list order is
            // returned where icons overlap.
            if (!entry.isDrawn || entry.waypoint.id in hiddenIds) continue
            if (hitTest(entry.icon, entry.position, x, y)) return entry.waypoint
        }
        return null
    }

    /** Check if the given waypoint is part of the overlay and not hidden. */
    fun isVisible(waypoint: Waypoint?): Boolean {
        if (waypoint == null) return false
        // Membership uses the waypoint's equality, while hiding is checked by id.
        return waypoint in waypoints && waypoint.id !in hiddenIds
    }

    /**
     * Handle touch events for waypoint selection.
     *
     * @param e The touch event.
     * @return True if the event was consumed by a tapped waypoint.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // While locked, every event is passed on and focus cannot change by touch.
        if (touchLocked) return false
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // A DOWN on empty map resets touchActive but leaves the current focus as it is.
                if (waypoints.isEmpty()) return false
                touchActive = false
                val tapped = findWaypointAt(e.x, e.y) ?: return false
                touchActive = true
                setFocused(tapped)
                return true
            }

            MotionEvent.ACTION_MOVE -> return touchActive
            MotionEvent.ACTION_UP -> {
                if (touchActive) {
                    touchActive = false
                    return true
                }
            }
        }
        return false
    }

    /** Reset the overlay, cancelling any in-progress async state restoration. */
    override fun onReset() {
        // Cancels a restore job started by restoreState, if any, and drops the reference.
        loadJob?.also { job ->
            job.cancel()
            isLoading = true
        }
        loadJob = null
    }

    /** Remove all waypoints from the overlay. */
    @Synchronized
    fun clearWaypoints() {
        // Both lists are cleared together; focus is not touched.
        waypoints.clear()
        waypointEntries.clear()
    }

    /** Remove all waypoints without children. */
    fun removeUnflagged() {
        val list = waypoints.filter { !it.hasChildren }
        if (list.isNotEmpty()) removeWaypoints(list.map { it.id })
    }

    /**
     * Remove a single waypoint by its ID.
     *
     * @param id The ID of the waypoint to remove.
     */
    fun removeWaypoint(id: Long) {
        removeWaypoints(longArrayOf(id).toList())
    }

    /**
     * Remove waypoints by their IDs.
     *
     * @param toRemove List of waypoint IDs to remove.
     */
    fun removeWaypoints(toRemove: List<Long>) {
        // Each list is filtered by id separately. Waypoints with id -1 are never removed by id,
        // and focus is left unchanged.
        if (waypoints.isEmpty() || toRemove.isEmpty()) return
        val listA = ArrayList<Waypoint>()
        for (wp in waypoints) {
            val id = wp.id
            if (id != -1L && id in toRemove) listA.add(wp)
        }
        if (listA.isNotEmpty()) waypoints.removeAll(listA)
        val listB = ArrayList<WaypointEntry>()
        for (entry in waypointEntries) {
            val id = entry.waypoint.id
            if (id != -1L && id in toRemove) listB.add(entry)
        }
        if (listB.isNotEmpty()) waypointEntries.removeAll(listB.toSet())
    }

    /**
     * Set whether waypoint labels should be drawn.
     *
     * @param enabled True to show labels for waypoints.
     */
    fun setLabelsEnabled(enabled: Boolean) {
        // Read by drawContent as the withLabel flag for non-focused entries; the focused entry
        // never gets a plain label.
        labelsEnabled = enabled
    }

    /**
     * Configure which information lines to show in info bubbles.
     *
     * @param labelConfig The configuration specifying which labels to show.
     */
    fun setLabelConfig(labelConfig: LabelConfig) {
        // Equality compares all four flags, so the same instance passed again after mutation
        // compares equal and triggers nothing. On a change, the text of a focused waypoint's
        // bubble is rebuilt at once.
        if (this.labelConfig != labelConfig) {
            this.labelConfig = labelConfig
            focused?.also {
                val bubble = getBubble()
                bubble.text = buildLabelText(it)
                focusedLabel = findEntry(it)
            }
        }
    }

    /** Set how focused waypoints are rendered ([Bubble] info bubble vs [Focused] highlighted icon). */
    fun setLabelStyle(style: LabelStyle) {
        // Takes effect at the next draw.
        labelStyle = style
    }

    /** Draw all visible waypoint markers and the focused waypoint label/icon. */
    override fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: MapOverlay.DrawTarget,
        matrix: Matrix?,
    ) {
        // mapView is stored before the empty check, so it is set even when nothing is drawn.
        this.mapView = mapView
        if (waypoints.isEmpty()) return

        mapView.getVisibleBox(viewBounds)
        // Normalized before containsGPoint is used on it in drawEntry.
        viewBounds.normalize()
        val boundsRef = viewBounds

        visibleEntries.clear()
        val focusedWp = focused
        for (entry in waypointEntries) {
            // Reset for every entry, hidden ones included, so overlap checks only see labels from
            // this pass.
            entry.isLabelShown = false
            val id = entry.waypoint.id
            if (id in hiddenIds) continue
            // The focused waypoint is skipped here and drawn after the loop, so it sits above all
            // others.
            if (focusedWp == null || id != focusedWp.id) drawEntry(canvas, mapView, entry, boundsRef, labelsEnabled, true, false)
        }
        if (focusedWp == null) return
        if (focusedWp.id in hiddenIds) return
        val focusedEntry = focusedLabel ?: return

        when (labelStyle) {
            LabelStyle.Bubble -> {
                // drawEntry must run first because it refreshes focusedEntry.position, which
                // placeBubble reads. The focused icon is drawn unclipped and without a plain
                // label.
                drawEntry(canvas, mapView, focusedEntry, boundsRef, false, clipToBounds = false, highlight = false)
                val placement = placeBubble(mapView, focusedWp, focusedEntry.position, labelPlacement)
                bubbleView.setVAlign(placement.anchor)
                bubbleView.drawBubble(canvas, placement.offsetX, placement.offsetY)
            }
            LabelStyle.Focused -> {
                drawEntry(canvas, mapView, focusedEntry, boundsRef, false, clipToBounds = false, highlight = true)
            }
        }
    }

    /**
     * Set or clear the focused (highlighted) waypoint.
     *
     * @param waypoint The waypoint to focus, or null to clear focus.
     */
    fun setFocused(waypoint: Waypoint?) {
        if (waypoint != null) {
            // Bubble text is built only in the Bubble style. The entry is looked up by id, and
            // null clears both focus fields.
            if (labelStyle == LabelStyle.Bubble) getBubble().text = buildLabelText(waypoint)
            focusedLabel = findEntry(waypoint)
        } else {
            focusedLabel = null
        }
        focused = waypoint
    }

    private val labelPlacement = LabelPlacement()
    private var labelScale = 1f

    fun setIconSize(scale: Float) = setLabelScale(scale)

    fun setTextSize(size: Float) = setLabelWidth(size)

    fun isLabelsEnabled(): Boolean = labelsEnabled

    fun hasItems(): Boolean = waypoints.isNotEmpty()

    /** Builds the label texts of all entries again. */
    fun recalculateLabels() {
        // Re-running update with the same waypoint and icon recomputes the truncated name and
        // iconOffset.
        for (entry in waypointEntries) entry.update(entry.waypoint, entry.icon)
    }

    /** Set the scale used when drawing waypoint icons. */
    fun setLabelScale(scale: Float) {
        // Affects both icon drawing and the hit rectangle in hitTest; label text is not scaled.
        labelScale = scale
    }

    /** Set the text size of the labels and of the info bubble. */
    fun setLabelWidth(size: Float) {
        textBox.setTextSize(size - bubbleOffset)
        bubbleView.textSize = size
    }

    private val labelSpacing = ctx.resources.getDimensionPixelSize(R.dimen.label_spacing_default)
    /**
     * Minimum width of the tap rectangle used by hitTest.
     */
    private val minLabelWidth = ctx.resources.getDimension(R.dimen.label_width_min).toFloat()

    /**
     * Starts restoreWaypoints on the main dispatcher and keeps the Job so that onReset can cancel
     * it.
     */
    private fun launchRestore(context: Context, bundle: Bundle, key: String, view: WaypointOverlay) {
        isLoading = false
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            restoreWaypoints(context, view, this@WaypointOverlay, bundle, key)
        }
    }

    /**
     * Restoration runs with appContext rather than the ctx passed in.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        isLoading = true
        launchRestore(appContext, savedInstanceState, key, this)
    }

    /** Save the overlay's waypoints, focus state, and hidden set to a Bundle. */
    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // Nothing is written for an empty overlay. Ids go under key itself, and the focused
        // waypoint and hidden ids go under keys joined with "focused" and "hidden".
        if (waypoints.isEmpty()) return
        outState.putLongArray(key, toLongArray(waypoints))
        if (focused != null) outState.putParcelable(joinKey(key, "focused"), focused)
        if (!hiddenIds.isEmpty()) {
            outState.putLongArray(
                joinKey(key, "hidden"),
                hiddenIds.toLongArray()
            )
        }
    }

    /** Lock or unlock touch interaction with waypoints. */
    fun setTouchLocked(locked: Boolean) {
        touchLocked = locked
    }

    /** Show or hide a waypoint. Hidden waypoints are not drawn. */
    fun setHidden(waypoint: Waypoint?, visible: Boolean) {
        if (waypoint == null) return
        // visible false hides the waypoint. Because the list accepts duplicates, hiding twice
        // stores the id twice and one show removes only one copy.
        if (!visible) hiddenIds.add(waypoint.id) else hiddenIds.remove(waypoint.id)
    }

    /** Replace all waypoints with the given list. */
    @Synchronized
    fun setWaypoints(waypoints: List<Waypoint>) {
        // Rebuilds both lists from the argument and throws NullPointerException if any rank has no
        // icon. Focus is kept and re-resolved by id; if the focused id is gone, focusedLabel
        // becomes null and no focus is drawn.
        this.waypoints.clear()
        this.waypoints.addAll(waypoints)
        waypointEntries.clear()
        for (wp in waypoints) {
            waypointEntries.add(WaypointEntry(wp, iconProvider.getIconByCode(wp.rank)!!))
        }
        focusedLabel = focused?.let { findEntry(it) }
    }

    /** Replace an existing waypoint by its ID. Clears the focus if the updated waypoint is focused. */
    fun updateWaypoint(waypoint: Waypoint) {
        if (waypoints.isEmpty()) return
        synchronized(this) {
            // The entry is refreshed only when an icon exists for the new rank, and its cached
            // name and iconOffset are recomputed.
            val index = waypoints.indexOfFirst { it.id == waypoint.id }
            if (index != -1) {
                waypoints[index] = waypoint
                findEntry(waypoint)?.also {
                    iconProvider.getIconByCode(waypoint.rank)?.also { icon -> it.update(waypoint, icon) }
                }
            }
        }
        val current = focused
        // Runs outside the lock. Focus on the same id is dropped rather than rebuilt, even if the
        // id was not found in the list.
        if (current != null && current.id == waypoint.id) clearFocus()
    }

    /** Add a single waypoint to the overlay, skipping duplicates. */
    @Synchronized
    fun addWaypoint(waypoint: Waypoint) {
        // Goes through the same-location duplicate check of addWaypoints.
        addWaypoints(listOf(waypoint))
    }

    private fun createBubble(textSize: Float, context: Context): TextLabel {
        // The bubble takes the full text size, unlike plain labels, and centers its lines
        // horizontally.
        val bubble = TextLabel(
            appContext,
            null,
            textSize,
            ContextCompat.getColor(context, R.color.bubble_text_color),
            ContextCompat.getColor(context, R.color.bubble_fill_color),
            paragraphAlignment = Layout.Alignment.ALIGN_CENTER,
            hAlign = HAlign.CENTER,
            vAlign = VAlign.BOTTOM
        )
        bubble.setShapeType(Anchor.BubbleShape.RectWithArrow)
        bubble.setOutlinePaint(strokePaint)
        bubble.setOffset(labelMargin)
        bubble.setCornerRadius(labelMargin)
        bubble.setArrowHeight(labelMargin / 2f)
        bubble.setTrackBounds(true)
        return bubble
    }

    enum class LabelStyle { Bubble, Focused }

    /**
     * Flags for the optional bubble lines; by default only altitude is shown. equals and hashCode
     * cover the same four flags.
     */
    class LabelConfig {
        var showAlt = true
        var showCoords = false
        var showBearing = false
        var showDistance = false

        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (other !is LabelConfig) return false
            if (showAlt == other.showAlt && showCoords == other.showCoords && showBearing == other.showBearing && showDistance == other.showDistance) return true
            return false
        }

        override fun hashCode(): Int {
            var result = showCoords.hashCode()
            result = 31 * result + showAlt.hashCode()
            result = 31 * result + showBearing.hashCode()
            result = 31 * result + showDistance.hashCode()
            return result
        }

        override fun toString(): String =
            "alt: $showAlt, coords: $showCoords, bearing: $showBearing, distance: $showDistance"
    }

    /**
     * Created on first use by dataSource, which formats the coordinates line.
     */
    private fun createDataSource(): CoordProvider {
        return CoordProvider.createFormatter(appContext)
    }

    /**
     * Per-waypoint render cache. Position and bounds are allocated once and then mutated on each
     * draw; isDrawn and isLabelShown are reset and set by the draw pass.
     */
    private class WaypointEntry(wp: Waypoint, mapIcon: WaypointIcons.MapIcon) {
        var waypoint: Waypoint = wp
            private set
        var icon: WaypointIcons.MapIcon = mapIcon
            private set

        val position by lazy { PointF2() }
        val bounds by lazy { Rect() }

        var text: String? = null
            private set
        var iconOffset = 0f
            private set
        var isDrawn = false
        var isLabelShown = false

        fun update(wp: Waypoint, mapIcon: WaypointIcons.MapIcon) {
            this.waypoint = wp
            this.icon = mapIcon
            updateLabel()
        }

        private fun updateLabel() {
            val name = waypoint.name
            // A blank name gives null text, and drawLabel then draws nothing for the entry.
            text = if (!name.isBlank()) TextUtils2.truncate(name, 16) else null
            // Distance from the anchor to the icon's bottom plus the ring radius. For example, a
            // height of 40, an anchorY of 0.5 and a ring of 4 give 24.
            iconOffset = (1f - icon.anchorY) * icon.height + icon.ringRadius
        }

        init {
            updateLabel()
        }
    }
}
