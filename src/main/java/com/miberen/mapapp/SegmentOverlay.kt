package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import overlay.MapOverlay
import app.overlay.MapStateHolder
import render.GDObject
import app.render.GeometryCollection
import app.util.LineClipper
import geo.BoundingBox

class SegmentOverlay(ctx: Context) : MapOverlay() {

    private var segments: ArrayList<List<IWGPoint>>? = null

    private val strokePaint: Paint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(DimenRes.segment_stroke_width)
        color = ContextCompat.getColor(ctx, ColorRes.segment)
    }
    private val polylineRenderer = LineClipper()
    private val tempMatrixBounds = BoundingBox()
    private val drawHelper = MapStateHolder(ctx)
    private val gdObjects = GeometryCollection()

    init {
        drawHelper.setCollection(gdObjects)
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val segments = segments ?: return

        mapView.fillBounds(tempMatrixBounds)
        polylineRenderer.drawPolyline(c, mapView, tempMatrixBounds, segments, strokePaint, null)

        drawHelper.drawContent(c, mapView, drawTarget, matrix)
    }

    fun addGdObject(gdObject: GDObject) {
        gdObjects.clear()
        gdObjects.add(gdObject)
    }

    fun setSegmentPoints(segmentPoints: ArrayList<List<IWGPoint>>) {
        segments = segmentPoints
    }
}
