/*
 * Renders one screen tile into a reusable offscreen bitmap that is the size of the base layer's
 * tiles, then copies that bitmap to the target canvas through `matrix`. `updateTile` must run
 * before `draw` or `hashCode`, because `baseTile` is lateinit and reading it earlier throws.
 * `updateTile` resets the progress flags, wraps the indices into the zoom level's range, builds
 * the base, underlay and overlay requests, and clears the bitmap to white. `draw` is called again
 * and again. Each call asks the `MapTileProvider` only for stages not yet ready, so the base tile
 * (optionally faded in), the overlay tile and the map overlays may finish over several frames.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import kotlin.math.min
import kotlin.math.pow
import org.apache.commons.lang3.builder.HashCodeBuilder

/**
 * Renders a single screen tile: the base layer tile, an optional underlay and overlay tile and the
 * renderable map overlays are drawn into a cached bitmap.
 */
class OverlayTileRenderer(
    private val screenTileManager: TileRenderCache,
    private val overlayPaint: Paint,
    private val mapTileProvider: MapTileProvider,
    private val baseLayer: TiledMapLayer,
    private var overlayLayer: TiledMapLayer?,
    private val fadeEnabled: Boolean,
    overlays: ArrayList<*>?
) {
    /**
     * Created in init only when fading is enabled; its alpha is rewritten on every intermediate
     * fade step.
     */
    private var fadePaint: Paint? = null

    /**
     * Holds the newly loaded base bitmap while it fades in; it is cleared when the fade completes.
     */
    private var fadingBitmap: Bitmap? = null
    /**
     * Time the fade started, set once when the base bitmap arrives and not on each frame, so the
     * fade progress is measured from that moment.
     */
    private var lastDrawTime: Long = 0
    private var fading = false

    /**
     * `draw` copies the offscreen bitmap to the target only when this is true, so a tile that is
     * still loading paints nothing.
     */
    var drawn = false

    private var baseReady = false
    private var overlayReady = false

    var overlayDirty = false

    lateinit var baseTile: TileRequest
    private var underlayTile: TileRequest? = null
    private var overlayTile: TileRequest? = null

    var tileX: Long = 0
        private set
    var tileY: Long = 0
        private set
    var zoom: Int = 0
    /**
     * Overlay layer opacity at the last overlay draw, starting at 100; `draw` compares it with the
     * current opacity to decide whether to redraw.
     */
    private var alpha = 100f

    val matrix = Matrix()
    private val tileSize = baseLayer.tileSizePx

    /**
     * RGB_565 has no alpha channel; the bitmap is reused for every tile this renderer shows.
     */
    val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565)
    val canvas = Canvas(bitmap)

    /**
     * `isRendered` is declared in the body, so data-class equality uses only `renderableOverlay`;
     * `removeOverlay` depends on this to match a fresh wrapper.
     */
    private data class RenderableOverlayInfo(val renderableOverlay: MapOverlays.RenderableMapViewOverlay) {
        var isRendered: Boolean = false
    }

    private var overlays: ArrayList<RenderableOverlayInfo>? = null

    private var debugLevel = 0
    private var debugPaint: Paint? = null
    private var debugTextPaint: TextPaint? = null
    private var debugRect: Rect? = null
    private var debugCount = 0

    init {
        // Each element is cast, which throws ClassCastException for any other type; a null or
        // empty list leaves `overlays` null, and later loops then skip it.
        overlays?.also {
            if (it.isNotEmpty()) {
                this.overlays = arrayListOf()
                for (obj in it) {
                    this.overlays!!.add(RenderableOverlayInfo(obj as MapOverlays.RenderableMapViewOverlay))
                }
            }
        }

        if (this.fadeEnabled) {
            this.fadePaint = Paint()
        }
    }

    companion object {
        private fun createLabelPaint(): Paint {
            val p = Paint()
            p.isAntiAlias = true
            p.textAlign = Paint.Align.CENTER
            p.textSize = 24f
            return p
        }
    }

    /**
     * Created on first use, only by `drawErrorTile`, which switches this one paint between border
     * and text styles.
     */
    private val paintLazy = lazy {
        createLabelPaint()
    }

    private fun getLazyPaint(): Paint {
        return paintLazy.value
    }

    /**
     * For example, an opacity of 40 gives 2.55 × 40 = 102. A tile outside an `OobTiledMapLayer`
     * base layer's bounds gets 255, fully opaque.
     */
    private fun getOverlayAlpha(tile: TileRequest): Int {
        val layer = baseLayer
        if (layer is OobTiledMapLayer) {
            if (!layer.isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
                return 255
            }
        }
        return (2.55f * tile.tiledMapLayer.opacity).toInt()
    }

    /**
     * @param layer the layer to check
     * @param x the x tile index
     * @param y the y tile index
     * @param zoom the tile zoom level
     * @return `true` if tile should be rendered. It checks the zoom level range of the layer and
     * if tile is in bounds (if layer is an [OobTiledMapLayer]).
     */
    private fun isTileVisible(layer: TiledMapLayer, x: Long, y: Long, zoom: Int): Boolean {
        if (zoom > layer.maxZoomLevel) {
            return false
        }

        if (zoom < layer.tileSize) {
            return false
        }
        return if (layer is OobTiledMapLayer) layer.isTileInBounds(
            x,
            y,
            zoom
        ) else true // if not an OOB layer just return true
    }

    private fun isVisibleOn(layer: TiledMapLayer, tile: TileRequest): Boolean {
        return isTileVisible(layer, tile.tileX, tile.tileY, tile.zoom)
    }

    /**
     * Maps any index into 0 until tileCount. With 4 tiles, 5 becomes 1, and -1 becomes -1 + (0 / 4
     * + 1) × 4 = 3. Likewise, -5 becomes -5 + (4 / 4 + 1) × 4 = 3.
     */
    private fun wrapTileIndex(index: Long, tileCount: Int): Long {
        // A count of zero returns the index unchanged, which avoids a division by zero.
        if (tileCount == 0) return index
        if (index >= tileCount) {
            return index % tileCount
        }

        var result = index
        if (result < 0) {
            // If index is negative, wrap around by adding a multiple of tileCount
            result += ((-result - 1) / tileCount + 1) * tileCount
        }
        return result
    }

    /**
     * Draws an error tile.
     *
     * @param canvas Image draw target.
     * @param result TileResult
     */
    private fun drawErrorTile(canvas: Canvas, result: TileResult) {
        // Fills the tile red and draws a dashed grey rounded border inset by 10 pixels, using
        // fixed 256-pixel coordinates.
        val borderColor = Color.parseColor("#ff999999")
        canvas.drawARGB(255, 0xcc, 0x33, 0x33)
        val rf = RectF(
            10f,
            10f,
            256 - 10f,
            256 - 10f
        )

        with(getLazyPaint()) {
            color = borderColor
            style = Paint.Style.STROKE
            strokeWidth = 3f
            pathEffect = DashPathEffect(floatArrayOf(4.944f, 3.056f), 0f)
        }

        canvas.drawRoundRect(rf, 10f, 10f, getLazyPaint())

        when (result.state) {
            TileResult.TileResultState.Error_Retrieve -> {
                // The shared paint still carries the border's stroke and dash, so both are reset
                // before the text is drawn.
                with(getLazyPaint()) {
                    strokeWidth = 1.0f
                    style = Paint.Style.FILL
                    color = Color.BLACK
                    pathEffect = null
                }

                canvas.drawText(
                    result.getErrorCode().toString(),
                    128f,
                    128f + getLazyPaint().textSize,
                    getLazyPaint()
                )
            }

            else -> {
                // intentionally left empty
            }
        }
    }

    fun addOverlay(o: MapOverlays.RenderableMapViewOverlay) {
        if (null == overlays) overlays = arrayListOf()
        overlays?.add(RenderableOverlayInfo(o))
    }

    fun recycleBitmap() {
        bitmap.recycle()
    }

    fun draw(context: Context, target: Canvas, paint: Paint) {
        val l = overlayLayer
        // If the overlay opacity changed since its last draw, the base is redrawn over the old
        // content before the overlay is drawn with its new alpha.
        val opacityChanged = l != null && l.opacity != alpha

        if (!baseReady || opacityChanged) {
            // A null result, or a result without a bitmap, leaves the stage unready, so the next
            // `draw` call asks the provider again.
            val baseResult = mapTileProvider.getTile(context, baseTile)
            val baseBmp = baseResult?.bitmap
            if (baseBmp != null) {
                if (!fadeEnabled) {
                    //normal mode without fading
                    if (baseTile.tiledMapLayer.isLoaded) {
                        // The white background is painted under the base tile only when its layer
                        // reports `isLoaded`.
                        canvas.drawARGB(255, 255, 255, 255)
                    }
                    canvas.drawBitmap(baseBmp, 0f, 0f, null) // to the cached canvas

                    /* if there is a parent layer the tile is only ready once the parent's bitmap
                       has been drawn as well */
                    if (null != underlayTile) {
                        // When an underlay exists, the tile becomes ready only once the underlay
                        // bitmap arrives; until then the base is drawn again on each call.
                        mapTileProvider.getTile(context, underlayTile!!)?.bitmap?.also {
                            canvas.drawBitmap(it, 0f, 0f, null) // to the cached canvas
                            baseReady = true
                            drawn = true
                        }
                    } else {
                        baseReady = true
                        drawn = true
                    }
                } else {
                    // fade in new tile over the old tile
                    val time = System.currentTimeMillis()
                    // Nothing is drawn onto the canvas here; the fade block below blends the
                    // stored bitmap in over the following frames.
                    fadingBitmap = baseBmp
                    lastDrawTime = time
                    fading = true
                    drawn = true
                    baseReady = true
                }

            } else if (baseLayer.storage != TiledMapLayer.TileRetrieveMode.None) {
                // A result without a bitmap draws the error tile and counts as ready, unless the
                // layer's storage is None; a null result draws nothing.
                baseResult?.also {
                    drawErrorTile(canvas, it)
                    baseReady = true
                    drawn = true
                }
            }
        }

        if (fadeEnabled) {
            val buffBmp = fadingBitmap
            if (null != buffBmp && !buffBmp.isRecycled && baseReady) {
                if (fading) {
                    val now = System.currentTimeMillis()
                    val max = 650L
                    val delta = now - lastDrawTime
                    // For example, 325 ms after the start the progress is 0.5 and the alpha is
                    // 127. Each partial step stacks on the earlier ones, and from 650 ms the
                    // bitmap is drawn opaque and the fade ends.
                    val fadeInPercent = min(1f, delta / max.toFloat())

                    if (fadeInPercent < 1) {
                        // intermediate fade step
                        val fadeInAlpha = (fadeInPercent * 255).toInt()
                        fadePaint?.alpha = fadeInAlpha
                        canvas.drawBitmap(buffBmp, 0f, 0f, fadePaint)
                    } else {
                        // final fade step, draw buffer bitmap as-is
                        canvas.drawBitmap(buffBmp, 0f, 0f, null)
                        fadingBitmap = null
                        fading = false
                        drawn = true
                    }
                }
            }
        }

        val overlayLayer = overlayLayer
        val overlayTile = overlayTile

        // The overlay tile waits until the base is ready, and needs a visible overlay layer and an
        // `overlayTile` set by `updateTile`.
        if (baseReady && overlayLayer != null && overlayLayer.isVisible && null != overlayTile) {
            if (!overlayReady || opacityChanged) {
                // if overlay was already drawn but opacity was changed, redraw bitmap with new opacity
                if (isVisibleOn(overlayLayer, baseTile)) {
                    mapTileProvider.getTile(context, overlayTile)?.bitmap?.also { bitmap ->
                        val op = overlayLayer.opacity
                        // The paint alpha comes from the tile's layer, while `alpha` stores the
                        // raw opacity for the next change check.
                        val oa = getOverlayAlpha(overlayTile)
                        overlayPaint.alpha = oa
                        canvas.drawBitmap(bitmap, 0f, 0f, overlayPaint)
                        alpha = op
                        overlayReady = true
                    }
                }
            }
        }

        // Map overlays are drawn only after the overlay tile is done or not needed, so they sit
        // above it; `isRendered` stops repeated drawing until `updateTile` resets it.
        if (baseReady && (null == overlayLayer || !overlayLayer.isVisible || null == overlayTile
                    || !isVisibleOn(overlayLayer, baseTile) || overlayReady)) {
            //render map overlays
            overlays?.forEach {
                if (!it.isRendered) {
                    it.renderableOverlay.renderOverlay(canvas, baseTile)
                    it.isRendered = true
                }
            }
        }

        if (drawn) { //if tile was drawn, use transformed matrix for canvas (e.g. scroll and  scale the drawing at this point)
            target.drawBitmap(bitmap, matrix, paint)
        }

        if (debugLevel > 0) {
            debugRect?.also {
                target.save()
                target.concat(target.matrix)

                target.drawRect(it, debugPaint!!)
                val str = ("${baseTile.tileX} / ${baseTile.tileY} / ${baseTile.zoom}  - $debugCount")

                var x = it.centerX().toFloat()
                var y = it.centerY().toFloat()

                target.drawText(str, x, y, debugTextPaint!!)

                x = it.centerX().toFloat()
                y = it.centerY().toFloat() + (debugTextPaint!!.textSize * 1.2f)
                target.drawText("$tileX / $tileY / ${baseTile.zoom}", x, y, debugTextPaint!!)

                target.restore()
            }
        }
    }

    /**
     * `hashCode` uses only the base-tile fields, which are a subset of those compared here, so
     * renderers that are equal also hash equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is OverlayTileRenderer) return false

        return tileX == other.tileX
                && tileY == other.tileY
                && baseTile.tileX == other.baseTile.tileX
                && baseTile.tileY == other.baseTile.tileY
                && baseTile.zoom == other.baseTile.zoom
    }

    /**
     * A value of -1 marks the hash as not yet computed; `updateTile` resets it because `baseTile`
     * changes.
     */
    private var hashCache = -1

    override fun hashCode(): Int {
        if (hashCache == -1) {
            val hb = HashCodeBuilder()
            hb.append(baseTile.tileX)
            hb.append(baseTile.tileY)
            hb.append(baseTile.zoom)
            hashCache = hb.toHashCode()
        }

        return hashCache
    }

    fun removeOverlay(o: MapOverlays.RenderableMapViewOverlay) {
        // A new wrapper works for lookup because equality ignores `isRendered`.
        this.overlays?.remove(RenderableOverlayInfo(o))
    }

    /**
     * Update tile indexes and calculate tiles to draw.
     *
     * @param tileX the new x tile index
     * @param tileY the new y tile index
     * @param zoom the zoom level
     */
    @Synchronized
    fun updateTile(tileX: Long, tileY: Long, zoom: Int) {
        // Clearing every progress flag makes the next `draw` request and draw all stages again for
        // the new position.
        fading = false
        drawn = false
        overlayReady = false
        baseReady = false
        hashCache = -1

        this.tileX = tileX
        this.tileY = tileY

        // At zoom 3 there are 8 tiles per axis, so a screen index of 9 wraps to 1 while `tileX`
        // keeps 9.
        val maxNumTiles = 2.0.pow(zoom.toDouble()).toInt()
        val tX = wrapTileIndex(tileX, maxNumTiles)
        val tY = wrapTileIndex(tileY, maxNumTiles)

        baseTile = TileRequest(
            tiledMapLayer = baseLayer,
            tileX = tX,
            tileY = tY,
            zoom = zoom
        )

        // The underlay request exists only when the base layer has a parent and is cleared
        // otherwise.
        baseLayer.parent?.also {
            underlayTile = TileRequest(
                tiledMapLayer = it,
                tileX = tX,
                tileY = tY,
                zoom = zoom
            )
        } ?: run {
            underlayTile = null
        }

        overlayLayer?.also {
            // The overlay request is rebuilt only when the zoom lies within the layer's limits and
            // the tile passes the visibility check.
            if (it.tileSize <= zoom && it.maxZoomLevel >= zoom && isTileVisible(it, tX, tY, zoom)) {
                overlayTile = TileRequest(
                    tiledMapLayer = it,
                    tileX = tX,
                    tileY = tY,
                    zoom = zoom
                )
            }
        }

        // Every map overlay must be drawn again onto the cleared bitmap.
        overlays?.forEach {
            it.isRendered = false
        }

        // The bitmap is reused, so the previous tile's pixels are wiped before the new tile is
        // drawn.
        canvas.drawARGB(255, 255, 255, 255)
    }
}
