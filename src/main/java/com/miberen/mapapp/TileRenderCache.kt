/*
 * Caches per-tile renderers for a map view and, when the zoom changes by exactly one level with
 * animation on, fills newly visible tiles from already drawn tiles one level away. Each frame runs
 * in order: setViewport resets per-frame state and marks every cached tile as unclaimed;
 * updateTile is called for each visible position and either claims a cached tile, records a zoom
 * transform, or queues a pending transform; draw then applies the zoom transforms, turns pending
 * transforms into tiles, sorts the queue by distance to the origin, draws it and ends the provider
 * frame. allTiles owns every renderer, and the dirty flag doubles as the "claimed this frame"
 * marker. A tile layer must be set before any tile is created.
 */
package com.miberen.mapapp

import util.ObjectPool
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import java.util.Collections
import java.util.Comparator
import kotlin.math.absoluteValue

/**
 * animateZoom enables filling new tiles from the previous zoom level; scaleTiles is only handed on
 * to each renderer.
 */
class TileRenderCache(
    private val mapTileProvider: MapTileProvider,
    capacity: Int,
    private val animateZoom: Boolean,
    private val scaleTiles: Boolean = false
) {

    /**
     * Center tile set by setViewport; drawQueuedTiles sorts around it.
     */
    private var originX: Long = 0
    private var originY: Long = 0

    private var suspended = false
    /**
     * Cached tiles not yet claimed this frame: set to allTiles.size in setViewport and decremented
     * on each claim; obtainTile searches for a reusable tile only while it is positive.
     */
    private var unusedCount = 0
    private var zoomDelta: Int = 0
    /**
     * Zoom of the previous draw; setViewport compares the new zoom against it to detect a zoom
     * change.
     */
    private var lastZoom: Int = 0
    private var tileLayer: TiledMapLayer? = null
    private var labelLayer: TiledMapLayer? = null
    private var zoomingIn: Boolean = false
    private var zoomingOut = false
    /**
     * True only for a one-level change, e.g. 12 to 13 gives delta 1 and zoomingIn, while 12 to 14
     * gives delta 2 and no filling; draw resets it, so filling happens once per zoom change.
     */
    private var singleZoomStep = false
    /**
     * Pixel size of a tile, used as the pivot unit when scaling bitmaps; replaced by the layer's
     * tileSizePx.
     */
    private var tileSize = 256
    /**
     * The same list instance is passed to every new renderer.
     */
    private val overlayList by lazy {
        ArrayList<MapOverlays.RenderableMapViewOverlay>()
    }
    /**
     * Every renderer ever created and not yet recycled; overlay changes and recycling lock on it.
     */
    private val allTiles = ArrayList<OverlayTileRenderer>()
    /**
     * Tiles drawn this frame, cleared by setViewport; in applyZoomOut a tile is added once per
     * drawn child.
     */
    private val drawQueue = ArrayList<OverlayTileRenderer>()
    /**
     * Positions with neither a cached nor a filled tile; draw creates tiles for them.
     */
    private val pendingTransforms = ArrayList<TileTransform>()
    /**
     * Reset in setViewport, so transforms from it are only meant to live for one frame.
     */
    private val transformPool = ObjectPool(TransformFactory())
    private val paint = Paint()
    /**
     * Zoom-in position to parent renderers, with tileToTransforms as the reverse index;
     * transformToTiles maps a zoom-out position to its drawn children. TileTransform has no
     * equals, so keys match by identity.
     */
    private val pendingZoomIn = HashMap<TileTransform, ArrayList<OverlayTileRenderer>>()
    private val tileToTransforms = HashMap<OverlayTileRenderer, ArrayList<TileTransform>>()
    private val transformToTiles = HashMap<TileTransform, ArrayList<OverlayTileRenderer>>()
    private val distanceComparator = DistanceComparator()
    private val tileIndexer = TileMath()
    /**
     * Scratch indices reused to avoid allocation; tmpKeys receives the four children from
     * splitTile.
     */
    private val tmpKey = TileMath.TileIndex()
    private val tmpKeys = arrayOf(
        TileMath.TileIndex(),
        TileMath.TileIndex(),
        TileMath.TileIndex(),
        TileMath.TileIndex()
    )
    /**
     * Receives the child column and row from getChildIndex, used to place the scale pivot.
     */
    private val tmpPoint = IntArray(2)
    private val tmpMatrix = Matrix()
    private val strokePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = 1f
        style = Paint.Style.STROKE
        color = Color.parseColor("#ff33cccc")
    }

    // Orders tiles by their squared distance to the current center tile
    private class DistanceComparator : Comparator<OverlayTileRenderer> {

        var centerX: Long = 0
        var centerY: Long = 0

        /**
         * Same position and zoom returns 0; otherwise it returns the larger squared distance,
         * signed. Example: center (0,0), lhs (1,0) gives 1, rhs (2,1) gives 5, result -5, so lhs
         * sorts first.
         */
        override fun compare(lhs: OverlayTileRenderer, rhs: OverlayTileRenderer): Int {
            if (lhs.tileX == rhs.tileX && lhs.tileY == rhs.tileY && lhs.baseTile.zoom == rhs.baseTile.zoom) {
                return 0
            }
            val ax = (Math.abs(lhs.tileX - centerX) * Math.abs(lhs.tileX - centerX)
                    + Math.abs(lhs.tileY - centerY) * Math.abs(lhs.tileY - centerY))
            val bx = (Math.abs(rhs.tileX - centerX) * Math.abs(rhs.tileX - centerX)
                    + Math.abs(rhs.tileY - centerY) * Math.abs(rhs.tileY - centerY))
            if (ax == bx) {
                return 0
            }
            if (ax > bx) {
                return Math.max(ax, bx).toInt()
            }
            return -Math.max(ax, bx).toInt()
        }
    }

    /**
     * After clearing, findFreeTile finds nothing, so obtainTile creates fresh renderers.
     */
    private fun recycleAllTiles() {
        synchronized(allTiles) {
            for (t in allTiles) {
                t.recycleBitmap()
            }
            allTiles.clear()
        }
    }

    private class TransformFactory : ObjectPool.Factory<TileTransform> {
        override fun create() = TileTransform()
    }

    /**
     * Position, zoom and screen matrix of a tile for one frame.
     */
    internal class TileTransform {
        var tileX: Long = 0
        var tileY: Long = 0
        var zoom = 0
        val matrix = Matrix()

        /**
         * Copies the matrix values, so the caller may reuse its Matrix.
         */
        operator fun set(tileX: Long, tileY: Long, zoom: Int, m: Matrix) {
            this.tileX = tileX
            this.tileY = tileY
            this.zoom = zoom
            this.matrix.set(m)
        }

        override fun toString(): String = "tx: $tileX ty: $tileY z: $zoom"
    }

    /**
     * Reuses the first tile not claimed this frame if any remain unclaimed, otherwise creates a
     * renderer bound to the current layers and registers it in allTiles; throws if no tile layer
     * is set.
     */
    private fun obtainTile(transform: TileTransform): OverlayTileRenderer {
        if (unusedCount > 0) {
            val reuse = findFreeTile()
            if (reuse != null) {
                reuse.updateTile(transform.tileX, transform.tileY, transform.zoom)
                reuse.matrix.set(transform.matrix)
                unusedCount--
                return reuse
            }
        }
        val result = OverlayTileRenderer(
            this,
            paint,
            mapTileProvider,
            tileLayer!!,
            labelLayer,
            scaleTiles,
            overlayList
        )
        result.updateTile(transform.tileX, transform.tileY, transform.zoom)
        result.matrix.set(transform.matrix)
        allTiles.add(result)
        return result
    }

    private fun drawQueuedTiles(context: Context, canvas: Canvas, paint: Paint) {
        synchronized(drawQueue) {
            distanceComparator.centerX = originX
            distanceComparator.centerY = originY
            Collections.sort(drawQueue, distanceComparator)
            for (t in drawQueue) {
                t.draw(context, canvas, paint)
            }
        }
    }

    /**
     * setViewport clears isOverlayDirty and each claim sets it, so a clean tile is one nobody
     * claimed this frame.
     */
    private fun findFreeTile(): OverlayTileRenderer? {
        for (t in allTiles) {
            if (!t.isOverlayDirty) {
                return t
            }
        }
        return null
    }

    private fun findTile(tileX: Long, tileY: Long, zoom: Int): OverlayTileRenderer? {
        return findTileIn(allTiles, tileX, tileY, zoom)
    }

    /**
     * Linear search matching x, y and the base tile's zoom.
     */
    private fun findTileIn(
        list: ArrayList<OverlayTileRenderer>,
        tileX: Long,
        tileY: Long,
        zoom: Int
    ): OverlayTileRenderer? {
        for (t in list) {
            if(t.tileX == tileX && t.tileY == tileY && t.baseTile.zoom == zoom) {
                return t
            }
        }
        return null
    }

    /**
     * Looks for the parent one level up; only a drawn parent qualifies, and marking it dirty keeps
     * obtainTile from reusing it before applyZoomIn reads its bitmap.
     */
    private fun tryZoomIn(matrix: Matrix, tileX: Long, tileY: Long, zoom: Int): Boolean {
        tileIndexer.getParentTile(tileX, tileY, zoom, tmpKey)
        val parenTile = findTile(tmpKey.tx, tmpKey.ty, tmpKey.zoom)
        if (parenTile != null && parenTile.isDrawn) {
            val transform = transformPool.obtain()
            transform.set(tileX, tileY, zoom, matrix)
            addZoomInTransform(transform, parenTile)
            parenTile.isOverlayDirty = true
            return true
        }
        return false
    }

    /**
     * Looks at the four children one level down; one pooled transform is shared by all drawn
     * children and is obtained only when the first one is found.
     */
    private fun tryZoomOut(matrix: Matrix, tileX: Long, tileY: Long, zoom: Int): Boolean {
        tileIndexer.splitTile(tileX, tileY, zoom, tmpKeys)
        var any = false
        var pooled: TileTransform? = null
        for (i in 0 until 4) {
            val tile = tmpKeys[i]
            var subTile = findTile(tile.tx, tile.ty, tile.zoom)
            if (subTile != null && subTile.isDrawn) {
                if (pooled == null) {
                    pooled = transformPool.obtain()
                    pooled.set(tileX, tileY, zoom, matrix)
                }
                // The child's zoom field now holds its quadrant index 0 to 3, which applyZoomOut
                // reads back.
                subTile.zoom = i
                addZoomOutTransform(pooled, subTile)
                any = true
                subTile.isOverlayDirty = true
            }
        }
        return any
    }

    /**
     * Records the pair in both directions, so a parent can later be released once it has no
     * transforms left.
     */
    private fun addZoomInTransform(transform: TileTransform, renderer: OverlayTileRenderer) {
        if (pendingZoomIn.containsKey(transform)) {
            pendingZoomIn[transform]!!.add(renderer)
        } else {
            val list = ArrayList<OverlayTileRenderer>()
            list.add(renderer)
            pendingZoomIn[transform] = list
        }

        if (tileToTransforms.containsKey(renderer)) {
            tileToTransforms[renderer]?.add(transform)
        } else {
            val list = ArrayList<TileTransform>()
            list.add(transform)
            tileToTransforms[renderer] = list
        }
    }

    private fun addZoomOutTransform(transform: TileTransform, child: OverlayTileRenderer) {
        if (transformToTiles.containsKey(transform)) {
            transformToTiles[transform]?.add(child)
        } else {
            val list = ArrayList<OverlayTileRenderer>()
            list.add(child)
            transformToTiles[transform] = list
        }
    }

    // Fills each new tile with the scaled-up quarter of its already drawn parent tile
    private fun applyZoomIn() {
        var zTile: OverlayTileRenderer?
        var tile: OverlayTileRenderer
        var transform: TileTransform
        for (e in pendingZoomIn.entries) {
            transform = e.key
            // Only the first recorded parent is used; if its bitmap is null, no tile is created
            // for that transform.
            zTile = e.value[0]!!
            val zBmp = zTile.bitmap
            if (zBmp != null) {
                tile = obtainTile(transform)
                tileIndexer.getChildIndex(transform.tileX, transform.tileY, tmpPoint)
                // Scales by 2 around the child's corner. With tileSize 256 and child (1,0) the
                // pivot is (256,0), so x maps to 2x-256 and the parent's right half 128..256 fills
                // 0..256.
                tmpMatrix.setScale(
                    2f,
                    2f,
                    (tmpPoint[0] * tileSize).toFloat(),
                    (tmpPoint[1] * tileSize).toFloat()
                )
                tile.canvas.drawBitmap(zBmp, tmpMatrix, null)
                tile.isDrawn = true
                tile.matrix.set(transform.matrix)
                tile.isOverlayDirty = true
                drawQueue.add(tile)
                removeTransform(zTile, transform)
                // The parent stays claimed only while other transforms still need its bitmap.
                zTile.isOverlayDirty = hasPendingTransforms(zTile)
            }
        }
    }

    // Fills each new tile with the scaled-down bitmaps of its already drawn child tiles
    private fun applyZoomOut() {
        for (e in transformToTiles.entries) {
            val transform = e.key
            tileIndexer.splitTile(
                transform.tileX,
                transform.tileY,
                transform.zoom,
                tmpKeys
            )
            var tile: OverlayTileRenderer? = null
            for (child in e.value) {
                // Quadrant index stored by tryZoomOut.
                val idx = child.zoom
                if (tile == null) {
                    tile = obtainTile(transform)
                }
                val bc = child.bitmap
                if (bc != null) {
                    val x = idx % 2
                    val y = idx / 2
                    // Halves the child around its quadrant corner. For idx 3, x=1 and y=1 give
                    // pivot (256,256), so 0..256 maps to 128..256 and the child fills the
                    // bottom-right quarter.
                    tmpMatrix.setScale(
                        0.5f,
                        0.5f,
                        (x * tileSize).toFloat(),
                        (y * tileSize).toFloat()
                    )
                    tile.canvas.drawBitmap(bc, tmpMatrix, null)
                    tile.isDrawn = true
                    tile.matrix.set(transform.matrix)
                    tile.isOverlayDirty = true
                    drawQueue.add(tile)
                    // The child's bitmap has been copied, so it becomes free for reuse.
                    child.isOverlayDirty = false
                }
            }
        }
    }

    private fun removeTransform(tile: OverlayTileRenderer, transform: TileTransform) {
        if (tileToTransforms.containsKey(tile)) {
            val t = tileToTransforms[tile]
            if (t != null && t.size > 0) {
                t.remove(transform)
            }
        }
    }

    /**
     * A tile with no entry or an empty list has nothing pending.
     */
    private fun hasPendingTransforms(tile: OverlayTileRenderer): Boolean {
        if (!tileToTransforms.containsKey(tile)) {
            return false
        }
        val t = tileToTransforms[tile]
        return t != null && t.size > 0
    }

    fun clear() {
        recycleAllTiles()
    }

    fun addOverlay(renderableMapViewOverlay: MapOverlays.RenderableMapViewOverlay) {
        overlayList.add(renderableMapViewOverlay)
        synchronized(allTiles) {
            for (t in allTiles) {
                t.addOverlay(renderableMapViewOverlay)
            }
        }
    }

    /**
     * On an animated, unsuspended zoom change it records direction and step size and drops
     * transforms from the previous change. When suspended it only clears the draw queue and keeps
     * all claims and pools.
     */
    fun setViewport(originX: Long, originY: Long, zoom: Int, suspended: Boolean) {
        this.originX = originX
        this.originY = originY
        if (animateZoom && !suspended && lastZoom != zoom) {
            zoomDelta = zoom - lastZoom
            zoomingIn = zoomDelta > 0
            zoomingOut = zoomDelta < 0
            singleZoomStep = zoomDelta.absoluteValue == 1
            pendingZoomIn.clear()
            tileToTransforms.clear()
            transformToTiles.clear()
        }

        this.suspended = suspended
        drawQueue.clear()
        if (suspended) {
            return
        }

        // Releases every claim from the previous frame before updateTile calls start.
        for (tile in allTiles) {
            tile.isOverlayDirty = false
        }
        unusedCount = allTiles.size
        transformPool.reset()
        pendingTransforms.clear()
        mapTileProvider.beginFrame(originX, originY, zoom)
    }

    @Synchronized
    fun clearTiles() {
        recycleAllTiles()
    }

    /**
     * A cached tile at the exact position is claimed; otherwise, during a single-step zoom, a
     * neighbouring level is tried; if both fail and not suspended, the position is queued for draw
     * to create.
     */
    fun updateTile(m: Matrix, tileX: Long, tileY: Long, zoom: Int) {
        var isUpdated = false
        val tile = findTile(tileX, tileY, zoom)
        if (tile != null) {
            tile.matrix.set(m)
            tile.isOverlayDirty = true
            drawQueue.add(tile)
            unusedCount--
            isUpdated = true
        } else if (animateZoom && singleZoomStep) {
            isUpdated = if (zoomingIn) {
                tryZoomIn(m, tileX, tileY, zoom)
            } else {
                tryZoomOut(m, tileX, tileY, zoom)
            }
        }

        if (!isUpdated && !suspended) {
            val transform = transformPool.obtain()
            transform.set(tileX, tileY, zoom, m)
            pendingTransforms.add(transform)
        }
    }

    /**
     * Applies the recorded zoom transforms, then creates tiles for pending positions and draws
     * nearest first; while suspended the queue is drawn unsorted. lastZoom is updated last for the
     * next setViewport.
     */
    fun draw(ctx: Context, c: Canvas, p: Paint, zoom: Int) {
        if (singleZoomStep) {
            // finish the pending zoom transforms
            if (zoomingIn) {
                applyZoomIn()
                pendingZoomIn.clear()
                tileToTransforms.clear()
            } else if (zoomingOut) {
                applyZoomOut()
                transformToTiles.clear()
            }
            singleZoomStep = false
            zoomingIn = false
            zoomingOut = false
        }
        if (!suspended) {
            for (t in pendingTransforms) {
                val tt = obtainTile(t)
                drawQueue.add(tt)
                tt.isOverlayDirty = true
            }
            drawQueuedTiles(ctx, c, p)
        } else {
            for (t in drawQueue) {
                t.draw(ctx, c, p)
            }
        }
        mapTileProvider.endFrame()
        lastZoom = zoom
    }

    fun dispose() {
        recycleAllTiles()
    }

    fun removeOverlay(renderableMapViewOverlay: MapOverlays.RenderableMapViewOverlay) {
        if (overlayList.isEmpty()) return
        overlayList.remove(renderableMapViewOverlay)
        synchronized(allTiles) {
            for (t in allTiles) {
                t.removeOverlay(renderableMapViewOverlay)
            }
        }
    }

    @Synchronized
    fun setTileLayer(tcInfo: TiledMapLayer) {
        this.tileLayer = tcInfo
        // Falls back to 256 when the layer gives no size.
        tileSize = this.tileLayer?.tileSizePx ?: 256
        // Existing renderers were built with the old layer, so all are dropped.
        recycleAllTiles()
    }

    fun setLabelLayer(labelLayer: TiledMapLayer?) {
        this.labelLayer = labelLayer
        // Renderers hold the label layer they were created with, so all are dropped.
        recycleAllTiles()
    }
}
