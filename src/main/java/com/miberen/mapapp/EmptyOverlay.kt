/*
 * Supplies an overlay whose only content is a label from resources. drawContent draws nothing, so
 * no map graphics appear.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.overlay.MapOverlay
import app.res.ids.ResourceIdSetH

class EmptyOverlay(ctx: Context) : RouteOverlay2(ctx) {

    override fun getLabel(ctx: Context): String? {
        return ctx.getString(ResourceIdSetH.emptyOverlayLabel)
    }

    override fun drawContent(canvas: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        // empty
    }
}
