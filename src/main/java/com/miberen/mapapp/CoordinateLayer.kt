/*
 * Shows a coordinate grid on the map by handing drawing and the label to a delegate overlay picked
 * by the coordinate type. Settings given through the setters are cached in fields and copied onto
 * each new delegate, so a rebuilt delegate keeps values set on an earlier one. The delegate is
 * built in the constructor and again whenever the layer is made visible without one. Changing the
 * type while hidden drops the delegate, so it is rebuilt on the next show.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.overlay.MapOverlay

/**
 * Map overlay to display coordinate grids.
 */
class CoordinateLayer(ctx: Context, type: CoordinateType) : MapOverlay() {

    enum class CoordinateType {
        LATLON,
        UTM,
        MGRS,
        PROJ4
    }

    private val appCtx = ctx.applicationContext

    private var delegate: RouteOverlay2? = null
    private var type: CoordinateType = type
    /**
     * Float.MIN_VALUE means "not set yet", so createOverlay leaves the delegate's default alone
     * until setAlpha is called; size works the same way.
     */
    private var alpha: Float = Float.MIN_VALUE
    private var size: Float = Float.MIN_VALUE
    /**
     * -1 means no zoom level has been set, so applyColor is not called on a new delegate.
     */
    private var zoomLevel: Int = -1

    init {
        // Writes the super property directly, so the overridden setter and its createOverlay call
        // are skipped; the delegate is built by the next line instead.
        super.isVisible = false

        createOverlay(type)
    }

    private fun createOverlay(type: CoordinateType) {
        val overlay = when (type) {
            CoordinateType.LATLON -> GraticuleOverlay(appCtx)
            CoordinateType.UTM -> UtmGridOverlay(appCtx)
            CoordinateType.MGRS -> EmptyOverlay(appCtx)
            CoordinateType.PROJ4 -> {
                val mapSettings = MapSettings.getSpecifics(appCtx)

                ProjectedOverlay(appCtx, mapSettings.getStyleProvider(appCtx), -1)
            }
        }

        // Copies the cached settings onto the new delegate; a fresh layer with no setter calls
        // keeps the delegate's defaults.
        if (alpha != Float.MIN_VALUE) {
            overlay.baseWidth = alpha
        }
        if (size != Float.MIN_VALUE) {
            overlay.applyStrokeWidth(size)
        }
        if (zoomLevel != -1) {
            overlay.applyColor(zoomLevel)
        }
        delegate = overlay
    }


    /**
     * Falls back to the generic grid string while no delegate exists, e.g. after a type change
     * while hidden.
     */
    override fun getLabel(ctx: Context) = delegate?.getLabel(ctx) ?: ctx.getString(ResourceIdBlockE.coordinateGrid)

    override fun drawContent(c: Canvas, mapView: MapView, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        delegate?.drawContent(c, mapView, drawTarget, matrix)
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(visible) {
            super.isVisible = visible
            // The delegate is null only after setCoordinateType ran while hidden, so showing the
            // layer rebuilds it for the stored type.
            if (visible && delegate == null) {
                createOverlay(type)
            }
        }

    /**
     * Set the [type] to display.
     */
    @Synchronized
    fun setCoordinateType(type: CoordinateType) {
        // A repeated type is ignored only while a delegate exists; with a null delegate the same
        // type still goes on and is rebuilt or stays cleared.
        if (this.delegate != null && this.type == type) return

        this.type = type

        if (this.isVisible) {
            createOverlay(type)
        } else {
            // While hidden, the delegate is dropped and built lazily by the isVisible setter.
            delegate = null
        }
    }

    fun setAlpha(alpha: Float) {
        // Applies the value to the current delegate if there is one and caches it for delegates
        // built later.
        delegate?.baseWidth = alpha
        this.alpha = alpha
    }

    fun setZoomLevel(zoomLevel: Int) {
        delegate?.applyColor(zoomLevel)
        this.zoomLevel = zoomLevel
    }

    /** Line color of the grid (kept as [setZoomLevel] does). */
    fun setLineColor(color: Int) = setZoomLevel(color)

    /** Line width of the grid (the delegate's stroke width, kept as [setSize] does). */
    fun setLineWidth(width: Float) = setSize(width)

    /** Text size of the grid's labels (the delegate's base width, kept as [setAlpha] does). */
    fun setLabelSize(size: Float) = setAlpha(size)

    fun setSize(size: Float) {
        delegate?.applyStrokeWidth(size)
        this.size = size
    }
}
