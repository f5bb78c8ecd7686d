/*
 * Subclass of RouteOverlay2 holding a ProjectionRegistry and a level; its drawContent override has
 * an empty body.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.overlay.MapOverlay

class ProjectedOverlay(ctx: Context, private val projectionRegistry: ProjectionRegistry, private var level: Int) : RouteOverlay2(ctx) {
    override fun drawContent(c: Canvas, mapView: MapView, drawTarger: MapOverlay.DrawTarget, matrix: Matrix?) {
    }
}
