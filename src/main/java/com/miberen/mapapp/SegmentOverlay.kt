/*
 * Draws a line through a list of segment points, clipped to the map's visible box, and then draws
 * one geometry object through a MapStateHolder. setSegmentPoints supplies the points, and
 * addGdObject replaces the single object in the shared GeometryCollection. Nothing is drawn, not
 * even the geometry object, until points have been set.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.overlay.MapOverlay
import app.overlay.MapOverlay.DrawTarget
import app.overlay.MapStateHolder
import app.render.MapOverlay as GDObject
import app.render.GeometryCollection
import app.util.LineClipper
import geo.BoundingBox
import geo.GeoPoint2

class SegmentOverlay(ctx: Context) : MapOverlay() {

    private var segments: List<GeoPoint2>? = null

    private val strokePaint: Paint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(DimenRes.segment_stroke_width)
        color = ContextCompat.getColor(ctx, ColorRes.segment)
    }
    private val polylineRenderer = LineClipper()
    /**
     * Reused on every draw and refilled with the visible box, so no bounding box is allocated per
     * frame.
     */
    private val tempMatrixBounds = BoundingBox()
    private val drawHelper = MapStateHolder(ctx)
    private val gdObjects = GeometryCollection()

    init {
        // The holder keeps this collection, so later changes from addGdObject show up on the next
        // draw.
        drawHelper.setFeatures(gdObjects)
    }

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // With no points set, the method returns before drawing either the line or the geometry
        // object.
        val segments = segments ?: return

        mapView.getVisibleBox(tempMatrixBounds)
        polylineRenderer.drawPolyline(c, mapView, tempMatrixBounds, segments, strokePaint, null)

        drawHelper.drawContent(c, mapView, drawTarget, matrix)
    }

    fun addGdObject(gdObject: GDObject<*>) {
        // Clearing first keeps at most one object in the collection.
        gdObjects.clear()
        gdObjects.add(gdObject)
    }

    fun setSegmentPoints(segmentPoints: List<GeoPoint2>) {
        // Stores the given list itself, so later changes to that list by the caller appear on the
        // next draw.
        segments = segmentPoints
    }
}
