/*
 * Renders fixed-size thumbnail bitmaps of width by height. drawPath projects the points to Web
 * Mercator, fits their extent into the frame and strokes a path through them. drawMap projects the
 * centre to world pixels at the zoom and paints the cached tiles that overlap the frame. Both
 * return through clip, which for the circular shape replaces the bitmap with a masked copy and
 * recycles the original, so callers must use only the returned bitmap. mercX and mercY turn
 * longitude and latitude into 0..1 fractions of the world width, which both drawing methods use.
 */
package app.thumbs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapLayer
import geo.GeoPoint
import geo.GeoPoint2
import java.io.File
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/**
 * Draws the thumbnails of the item lists: a track or route path scaled into the bitmap, or the
 * cached map tiles around a point; [IconShape.Circular] clips the result to a circle.
 */
class ThumbRenderer(
    private val context: Context,
    private val width: Int,
    private val height: Int,
    private val shape: IconShape
) {

    enum class IconShape { Square, Circular }

    /** Colours and line width of a drawn path. */
    open class PathStyle(val lineColor: Int, val lineWidthPx: Float, val backgroundColor: Int)

    class RouteStyle(ctx: Context) : PathStyle(
        ContextCompat.getColor(ctx, R.color.route_line), 3f * ctx.resources.displayMetrics.density, Color.WHITE
    )

    class TrackStyle(ctx: Context) : PathStyle(
        ContextCompat.getColor(ctx, R.color.track), 3f * ctx.resources.displayMetrics.density, Color.WHITE
    )

    /** The path, fitted into the bitmap with a margin (Web Mercator, so shapes look as on the map). */
    fun drawPath(path: List<GeoPoint2>, style: PathStyle): Bitmap {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(style.backgroundColor)
        if (path.isNotEmpty()) {
            val xs = DoubleArray(path.size) { mercX(path[it].longitude) }
            val ys = DoubleArray(path.size) { mercY(path[it].latitude) }
            val minX = xs.min()
            val maxX = xs.max()
            val minY = ys.min()
            val maxY = ys.max()
            // The margin keeps the round line caps inside the frame and adds a 10% border, e.g. a
            // 100x80 bitmap with a 6 px line gives 12 + 8 = 20 px on each side.
            val margin = style.lineWidthPx * 2 + min(width, height) * 0.1f
            // A single point, or a path that runs due north-south or east-west, has zero span on
            // an axis; the 1e-9 floor keeps the division below finite.
            val spanX = max(maxX - minX, 1e-9)
            val spanY = max(maxY - minY, 1e-9)
            // One scale for both axes keeps the shape's proportions; the tighter axis decides it.
            val scale = min((width - 2 * margin) / spanX, (height - 2 * margin) / spanY)
            // Centres the scaled extent, so the looser axis gets more than the margin.
            val offX = (width - spanX * scale) / 2
            val offY = (height - spanY * scale) / 2
            val p = Path()
            for (i in xs.indices) {
                val x = (offX + (xs[i] - minX) * scale).toFloat()
                // Mercator y shrinks toward the north, like canvas y toward the top, so north is
                // drawn up without flipping.
                val y = (offY + (ys[i] - minY) * scale).toFloat()
                if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.style = Paint.Style.STROKE
                color = style.lineColor
                strokeWidth = style.lineWidthPx
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
            }
            canvas.drawPath(p, paint)
        }
        return clip(bmp)
    }

    /** The layer's cached tiles around [center] at [zoom]; tiles not in the cache stay grey. */
    fun drawMap(layer: TiledMapLayer, center: GeoPoint, zoom: Int): Bitmap {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.LTGRAY)
        // A layer that reports no positive tile size is treated as having 256 px tiles.
        val tileSize = if (layer.tileSizePx > 0) layer.tileSizePx else 256
        // World width in pixels at this zoom, e.g. 256 × 2^3 = 2048 px at zoom 3.
        val worldPx = tileSize.toDouble() * (1L shl zoom)
        val cx = mercX(center.longitude) * worldPx
        val cy = mercY(center.latitude) * worldPx
        // left and top are the world-pixel coordinates of the frame's top-left corner, which puts
        // the centre in the middle of the bitmap.
        val left = cx - width / 2.0
        val top = cy - height / 2.0
        val maxTile = (1L shl zoom) - 1
        // floor, unlike truncation, gives -1 rather than 0 when the frame reaches past the west or
        // north edge and left or top is negative.
        val firstTx = floor(left / tileSize).toLong()
        val firstTy = floor(top / tileSize).toLong()
        val lastTx = floor((left + width) / tileSize).toLong()
        val lastTy = floor((top + height) / tileSize).toLong()
        for (tx in firstTx..lastTx) {
            for (ty in firstTy..lastTy) {
                // Tiles outside the world at this zoom are skipped, not wrapped, so the grey
                // background shows beyond the map's edges.
                if (tx < 0 || ty < 0 || tx > maxTile || ty > maxTile) continue
                // A missing cache path, a missing file or undecodable data each leaves that tile's
                // square grey.
                val path = layer.getTileCacheFile(tx, ty, zoom) ?: continue
                val f = File(path)
                if (!f.exists()) continue
                val tile = BitmapFactory.decodeFile(f.absolutePath) ?: continue
                // The tile's corner relative to the frame; it is negative for tiles cut by the
                // left or top edge.
                val x = (tx * tileSize - left).toFloat()
                val y = (ty * tileSize - top).toFloat()
                // The tile is drawn into a tileSize square, so a decoded bitmap of another size is
                // scaled to fit.
                canvas.drawBitmap(tile, null, android.graphics.RectF(x, y, x + tileSize, y + tileSize), null)
                // Each tile bitmap is freed right after drawing, so only one is held at a time
                // during the loop.
                tile.recycle()
            }
        }
        return clip(bmp)
    }

    private fun clip(src: Bitmap): Bitmap {
        // The square shape returns the bitmap it was given, unchanged.
        if (shape != IconShape.Circular) return src
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(width / 2f, height / 2f, min(width, height) / 2f, paint)
        // SRC_IN keeps source pixels only where the circle was painted, which leaves the corners
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(src, 0f, 0f, paint)
        // The source is recycled here, so a bitmap passed in cannot be used after a circular clip.
        src.recycle()
        return out
    }

    /**
     * e.g. longitude -180 gives 0, 0 gives 0.5 and 180 gives 1.
     */
    private fun mercX(lon: Double): Double = (lon + 180.0) / 360.0

    private fun mercY(lat: Double): Double {
        // The clamp is the Web Mercator latitude limit, at which the projected world is square;
        // latitude 0 gives ln(1) = 0 and so y = 0.5.
        val l = lat.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
        return (1.0 - ln(tan(l) + 1.0 / kotlin.math.cos(l)) / PI) / 2.0
    }
}
