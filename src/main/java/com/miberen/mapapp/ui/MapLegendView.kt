/*
 * Draws a legend sample that is either a horizontal line or a waypoint icon, chosen by type. In
 * LINE mode onDraw paints a line across the full width at the vertical center computed in
 * onSizeChanged; in ICON mode the ImageView draws the drawable set through mapIconType.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import com.miberen.mapapp.WaypointIcons

/**
 * Draws a legend sign, either a line or a map icon.
 */
class MapLegendView(ctx: Context, attrs: AttributeSet) : AppCompatImageView(ctx, attrs) {

    enum class LegendType {
        LINE,
        ICON
    }

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Switching to LINE removes any drawable so no icon lingers behind the line.
     */
    internal var type = LegendType.LINE
        set(value) {
            field = value
            if (type == LegendType.LINE) {
                setImageDrawable(null)
            }
        }
    private val linePaint = Paint().apply {
        color = Color.RED
        strokeWidth = ctx.resources.getDimension(R.dimen.legend_line_width)
    }
    private val iconResolver = WaypointIcons(ctx)
    private var iconDrawable: Drawable? = null
    /**
     * The code must resolve to an icon, since a null lookup throws; setting it does not change
     * type, so the icon only shows in ICON mode.
     */
    var mapIconType = -1
        set(value) {
            field = value
            val icon = iconResolver.getIconByCode(value)!!
            iconDrawable = ContextCompat.getDrawable(context, icon.drawableRes)
            setImageDrawable(iconDrawable)
        }

    var lineColor: Int
        get() {
            return linePaint.color
        }
        set(c) {
            linePaint.color = c
        }

    var lineWidth: Float
        get() {
            return linePaint.strokeWidth
        }
        set(lw) {
            linePaint.strokeWidth = lw
        }

    override fun onDraw(c: Canvas) {
        when (type) {
            // For a view 40 px high the line runs at y = 20 from x = 0 to the full width.
            LegendType.LINE -> c.drawLine(0f, centerY, viewWidth, centerY, linePaint)
            LegendType.ICON -> super.onDraw(c)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2
        centerY = viewHeight / 2
    }
}
