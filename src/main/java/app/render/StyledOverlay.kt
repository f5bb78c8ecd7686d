/*
 * Extends PaintStyle with a fixed line width, passing the context and the three paints straight to
 * its constructor.
 */
package app.render

import android.content.Context
import android.graphics.Paint

abstract class StyledOverlay(
    ctx: Context,
    paintContour: Paint,
    paintContourHighlighted: Paint,
    paintFill: Paint,
    val lineWidth: Float
) : PaintStyle(ctx, paintContour, paintContourHighlighted, paintFill)
