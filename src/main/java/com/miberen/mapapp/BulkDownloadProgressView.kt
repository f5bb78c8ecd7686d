/*
 * Shows the tiles of a planned map cache run as a grid, colouring each tile by its download state.
 * It paints into an offscreen bitmap that onDraw copies to the screen, then draws the zoom level
 * as a large centred label and outlines the tiles still in progress. onBoundsPlanned lays out the
 * grid through resetGrid using the view size stored by onSizeChanged. The tile callbacks paint one
 * cell each and add the tile to or remove it from pendingTiles. The view's own lock guards the
 * cache canvas and grid fields, while pendingTiles is guarded by its own monitor.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.withTranslation
import com.miberen.mapapp.lrt.CacheMapLongRunningTask
import geo.PointL
import res.BaseDimenRes
import res.ColorRes
import app.util.ErrorLog
import kotlin.math.max
import kotlin.math.min

/**
 * A [View] to display planned tile cache operations.
 */
class BulkDownloadProgressView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs),
    CacheMapLongRunningTask.Listener {

    companion object {}

    private var cacheBitmap: Bitmap? = null

    private var cacheCanvas: Canvas? = null

    /**
     * Set only by release(); once true, onDraw shows a solid fill in place of the bitmap and
     * pending outlines.
     */
    private var released = false

    /**
     * -1 until bounds are planned; while it is -1, onDraw hides the label and drawTile ignores
     * every tile.
     */
    private var currentZoom: Int = -1
    /**
     * Tile coordinates of the grid's top-left cell; tileToX and tileToY measure from them.
     */
    private var currentTileX: Long = 0L
    private var currentTileY: Long = 0L

    private var viewWidth = 0f
    private var viewHeight = 0f

    /**
     * resetGrid makes cells square, and the offsets centre the grid along the axis with spare
     * space.
     */
    private var tileWidth = 0f
    private var tileHeight = 0f
    private var offsetX = 0f
    private var offsetY = 0f

    private var centerX = 0f
    private var centerY = 0f

    private val emptyTileColor = Color.parseColor("#ffeeeeee")

    private val pendingColor = ContextCompat.getColor(ctx, ColorRes.tilePending)
    private val loadedColor = ContextCompat.getColor(ctx, ColorRes.tileLoaded)
    private val failedColor = ContextCompat.getColor(ctx, ColorRes.tileFailed)

    private var strokeWidth = ctx.resources.getDimension(DimenRes.tileStroke)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = this@BulkDownloadProgressView.strokeWidth
        color = Color.parseColor("#66ffffff")
    }

    private val outlinePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.parseColor("#99ffffff")
        strokeWidth = resources.getDimension(BaseDimenRes.outlineStroke)
    }

    private val labelPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = Color.parseColor("#99ffffff")
        typeface = Typeface.DEFAULT_BOLD
    }

    private val labelShadowPaint = Paint(labelPaint).apply {
        color = Color.parseColor("#99000000")
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(DimenRes.labelStroke)
    }

    private val bitmapPaint = Paint().apply {
        isAntiAlias = true
    }

    /**
     * Tiles reported in progress and not yet saved or finished; onDraw outlines them.
     */
    private val pendingTiles = HashSet<PointL>()

    private val insetPadding = resources.getDimension(DimenRes.tileStroke)

    private val tmpRect = RectF()

    /**
     * Filled by resetGrid with the zoom label's bounds, so onDraw can centre the text vertically
     * without measuring it again.
     */
    private val textBounds = Rect()

    // state: 1 = in progress, 2 = saved, 3 = failed
    private fun stateColor(state: Int): Int {
        // Any state other than 1, 2 or 3 gets the light grey empty-tile colour.
        return when (state) {
            1 -> pendingColor
            2 -> loadedColor
            3 -> failedColor
            else -> emptyTileColor
        }
    }

    /**
     * Not safe to use!
     * No [synchronized] or whatever protection is provided within method, thus
     * call from within a [synchronized] block!
     */
    private fun findTile(tx: Long, ty: Long): PointL? {
        // Linear scan that matches on coordinates and returns the first hit, so callers can remove
        // the stored instance.
        for (pt in pendingTiles) {
            if (pt.x == tx && pt.y == ty)
                return pt
        }

        return null
    }

    /**
     * Configure the grid for the provided area and zoom level.
     */
    @Synchronized
    private fun resetGrid(zoom: Int, tStartX: Long, tStartY: Long, tEndX: Long, tEndY: Long) {
        // Counts are inclusive: tStartX 10 and tEndX 13 give 4 columns, and an end before the
        // start still gives 1.
        val nbrX = max(0L, (tEndX - tStartX)) + 1L
        val nbrY = max(0L, (tEndY - tStartY)) + 1L

        currentZoom = zoom
        currentTileX = tStartX
        currentTileY = tStartY

        offsetX = 0f
        offsetY = 0f
        // Example: a 400x300 view with 4x2 tiles gives 100x150, so the height drops to 100 and
        // offsetY = (300 - 200) / 2 = 50.
        tileWidth = (viewWidth.toDouble() / nbrX).toFloat()
        tileHeight = (viewHeight.toDouble() / nbrY).toFloat()

        if (tileWidth < tileHeight) {
            tileHeight = tileWidth
            offsetY = (viewHeight - (tileWidth * nbrY)) / 2f
        } else if (tileHeight < tileWidth) {
            tileWidth = tileHeight
            offsetX = (viewWidth - (tileHeight * nbrX)) / 2f
        }

        val zoomStr = zoom.toString()
        labelPaint.getTextBounds(zoomStr, 0, zoomStr.length, textBounds)

        // Lays translucent black over the cached image instead of clearing it, so cells from an
        // earlier grid stay faintly visible.
        cacheCanvas?.drawARGB(0xcc, 0x00, 0x00, 0x00)
    }

    /**
     * Draw data of a certain tile
     */
    private fun drawTile(tx: Long, ty: Long, tz: Int, state: Int, tfPath: String? = null) {
        // Tiles from a zoom level other than the current grid's are dropped.
        if (tz != currentZoom)
            return

        // Same lock as onSizeChanged and onDetachedFromWindow, so the canvas is not replaced or
        // recycled while a cell is painted.
        synchronized(this) {
            cacheCanvas?.let { canvas ->
                val left = tileToX(tx)
                val top = tileToY(ty)

                if (state == 2 && tfPath != null) {
                    // if the success state is provided, try to draw the bitmap at
                    // the tile position.
                    try {
                        // decodeFile gives null for an unreadable file, and then nothing is drawn.
                        // The bitmap is scaled as a 256-pixel tile, so a 64-pixel cell uses a
                        // factor of 0.25.
                        BitmapFactory.decodeFile(tfPath)?.let { bitmap ->
                            canvas.withTranslation(left, top) {
                                val sx = tileWidth / 256
                                val sy = tileHeight / 256
                                scale(sx, sy)
                                drawBitmap(bitmap, 0f, 0f, bitmapPaint)
                            }
                            // The decoded bitmap is only needed for this one draw.
                            bitmap.recycle()
                        }
                    } catch (e: Error) {
                        // Errors such as running out of memory while decoding are logged, and the
                        // cell keeps its previous paint.
                        ErrorLog.logException(e)
                    }
                } else {
                    // otherwise, draw the relevant status color
                    fillPaint.color = stateColor(state)
                    canvas.drawRect(
                        left, top, left + tileWidth, top + tileHeight, fillPaint
                    )
                    // The border is skipped on small cells: with a stroke width of 2, only cells
                    // larger than 8 pixels get one.
                    if (min(tileWidth, tileHeight) > 4 * strokeWidth) {
                        canvas.drawRect(
                            left, top, left + tileWidth, top + tileHeight, strokePaint
                        )
                    }
                }
            }
        }
    }

    /**
     * Convert tile x coordinate to view x.
     *
     * @param tx The tile's x position.
     * @return The view x position of the left hand corner of the tile.
     */
    private fun tileToX(tx: Long): Float = (tx - currentTileX) * tileWidth + offsetX

    /**
     * Convert tile y coordinate to view y.
     *
     * @param ty The tile's y position.
     * @return The view y position of the top hand corner of the tile.
     */
    private fun tileToY(ty: Long): Float = (ty - currentTileY) * tileHeight + offsetY

    /**
     * Paints the cell with the tile image, or the loaded colour when there is no path, then
     * removes the tile from pendingTiles.
     */
    override fun onTileSaved(tx: Long, ty: Long, tz: Int, tfPath: String?) {
        drawTile(tx, ty, tz, 2, tfPath)
        synchronized(pendingTiles) {
            findTile(tx, ty)?.let {
                pendingTiles.remove(it)
            }
        }
    }

    override fun onBoundsPlanned(
        zoom: Int,
        tStartX: Long,
        tStartY: Long,
        tEndX: Long,
        tEndY: Long
    ) {
        resetGrid(zoom, tStartX, tStartY, tEndX, tEndY)
    }

    /**
     * Does not free the bitmap; it only switches onDraw to the solid fill.
     */
    fun release() {
        released = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        synchronized(this) {
            // After this, cacheCanvas is null, so drawTile paints nothing until onSizeChanged
            // creates a new bitmap.
            cacheBitmap?.recycle()
            cacheBitmap = null
            cacheCanvas = null
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (released) {
            fillPaint.color = loadedColor
            canvas.drawRect(0f, 0f, viewWidth, viewHeight, fillPaint)
        } else {
            cacheBitmap?.let {
                canvas.drawBitmap(it, 0f, 0f, fillPaint)
            }
        }

        if (currentZoom != -1) {
            val label = currentZoom.toString()
            // textBounds.centerY() is negative for text above the baseline, so the baseline moves
            // down and the glyphs centre on centerY.
            val ty = centerY - textBounds.centerY()
            canvas.drawText(label, centerX, ty, labelPaint)
            canvas.drawText(label, centerX, ty, labelShadowPaint)
        }

        // The emptiness check lets the draw skip taking the lock when no tiles are pending.
        if (!released && pendingTiles.isNotEmpty()) {
            synchronized(pendingTiles) {
                for (pt in pendingTiles) {
                    val left = tileToX(pt.x)
                    val top = tileToY(pt.y)

                    // When the cell is wider and taller than insetPadding, the outline covers the
                    // whole cell.
                    if (tileWidth > insetPadding && tileHeight > insetPadding) {
                        tmpRect.set(left, top, left + tileWidth, top + tileHeight)
                    } else {
                        val cx = left + (tileWidth / 2f)
                        val cy = top + (tileHeight / 2f)
                        tmpRect.set(cx, cy, cx, cy)
                        tmpRect.inset(insetPadding, insetPadding)
                    }

                    canvas.drawRect(tmpRect, outlinePaint)
                }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        centerX = viewWidth / 2f
        centerY = viewHeight / 2f

        labelPaint.let { lp ->
            val minDim = min(w, h)
            // The label is 95 percent of the smaller side: a 300x200 view gives a 190-pixel text
            // size.
            lp.textSize = minDim * 0.95f
        }

        synchronized(this) {
            cacheBitmap?.recycle()
            // Each resize replaces the cache with an opaque black bitmap, so cells painted earlier
            // are lost. The grid geometry is not recomputed here.
            cacheBitmap = createBitmap(w, h, Bitmap.Config.ARGB_8888)
            cacheCanvas = Canvas(cacheBitmap!!).apply {
                drawARGB(0xff, 0x00, 0x00, 0x00)
            }
        }
    }

    override fun onTileProgress(tx: Long, ty: Long, tz: Int) {
        // State 1 paints the pending colour. The tile is then recorded so that onDraw outlines it.
        drawTile(tx, ty, tz, 1)
        synchronized(pendingTiles) {
            pendingTiles.add(PointL(tx, ty))
        }
    }

    override fun onTileDone(tx: Long, ty: Long, tz: Int) {
        // State 3 paints the failed colour before the tile leaves the pending set.
        drawTile(tx, ty, tz, 3)
        synchronized(pendingTiles) {
            findTile(tx, ty)?.let {
                pendingTiles.remove(it)
            }
        }
    }
}
