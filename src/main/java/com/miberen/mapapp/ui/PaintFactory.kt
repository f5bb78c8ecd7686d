package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.res.DimenRes
import com.miberen.mapapp.R

/**
 * The paints of an edited path or area: the line, a wider white outline drawn under it and a
 * translucent fill for areas, all in the path color of the app.
 */
object PaintFactory {

    fun createLinePaint(ctx: Context): Paint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, R.color.geo_track_path_color)
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    fun createOutlinePaint(ctx: Context): Paint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth) + 2 * ctx.resources.getDimension(DimenRes.contourWidth)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    fun createAreaPaint(ctx: Context): Paint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, R.color.geo_track_path_color)
        alpha = 64
        style = Paint.Style.FILL
    }

    /** A line paint in the path color (thumbnails). */
    fun createPaint(ctx: Context): Paint = createLinePaint(ctx)

    /** The paint of a thumbnail drawn filled. */
    fun createFillStyle(ctx: Context): Paint = createAreaPaint(ctx)

    /** The paint of a thumbnail drawn as outline only. */
    fun createStrokeStyle(ctx: Context): Paint = createLinePaint(ctx)
}
