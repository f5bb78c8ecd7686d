package thumbs

import android.graphics.Color
import android.graphics.Paint
import app.thumbs.ThumbRenderer

/** Thumbnails of paths and areas (drawn by [ThumbRenderer]). */
object ThumbnailRenderer {

    /**
     * The look of a thumbnail: its fill paint, whether the path is closed, its line and fill colors,
     * the paint of the line and of an outline around the thumbnail.
     */
    class ThumbnailStyle(val fillPaint: Paint, val closed: Boolean, lineColor: Int, val fillColor: Int) :
        ThumbRenderer.PathStyle(lineColor, 6f, Color.WHITE) {

        private var linePaint: Paint? = null
        private var outline: Paint? = null

        fun setPaint(p: Paint) {
            linePaint = p
        }

        fun setOutlinePaint(p: Paint) {
            outline = p
        }
    }
}
