/*
 * Draws city names over the map from a local SQLite table of cities. Each draw first checks
 * whether the zoom or centre has moved enough to need new data. If so, it starts a background
 * thread that queries at most 50 cities inside the visible box and swaps them into a shared list.
 * Drawing reads that list while holding the list's own lock.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import app.overlay.MapOverlay
import app.util.logExceptionWithTag
import geo.BoundingBox
import geo.GeoPoint
import geo.PointF2
import res.DimenRes
import java.util.ArrayList
import kotlin.math.abs

/**
 * Overlay that draws the names of the cities inside the visible map area
 */
class CitiesOverlay(ctx: Context) : MapOverlay() {

    /**
     * The database comes from a shared CityDatabase built on the application context, so the
     * overlay does not hold the activity context for it.
     */
    private val db = CityDatabase.getOrCreate(ctx.applicationContext).database

    /**
     * The last centre and zoom for which a query was started. They change only when a new query
     * starts, so small pans add up until they cross the threshold.
     */
    private var lastLatitude = 0.0
    private var lastLongitude = 0.0
    /**
     * It starts at -1 so that the first draw sees a zoom change from any real zoom level and
     * queries straight away.
     */
    private var lastZoom = -1
    private val bounds = BoundingBox()
    private val center = GeoPoint()

    private val labelPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = ctx.resources.getDimension(DimenRes.labelTextSize)
        color = Color.BLACK
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * The copy keeps the label's size, alignment and typeface, so the white outline, at alpha 204
     * of 255, lines up exactly with the black text.
     */
    private val strokePaint = Paint(labelPaint).apply {
        strokeWidth = 1.0f
        style = Paint.Style.STROKE
        color = Color.WHITE
        alpha = 204
    }

    private val screenPoint = PointF2()
    private val cities = ArrayList<CityEntry>()
    private var queryThread: Thread? = null

    override fun getLabel(ctx: Context) = "Cities DB"

    override fun drawContent(
        canvas: Canvas,
        mapView: MapView,
        drawTarget: MapOverlay.DrawTarget,
        user: Matrix?
    ) {
        updateCities(mapView)
        // The result count is drawn near the bottom-left, three text heights above the bottom edge
        // and one text height in from the left.
        val y = (mapView as View).height - 3 * labelPaint.textSize
        // The query thread clears and refills cities under this same lock, so drawing never sees a
        // half-replaced list.
        synchronized(cities) {
            canvas.drawText("#${cities.size}", labelPaint.textSize, y, labelPaint)
            if (cities.isNotEmpty()) {
                cities.forEach {
                    drawCityLabel(canvas, mapView, it)
                }
            }
        }
    }

    private fun drawCityLabel(canvas: Canvas, mapView: MapView, entry: CityEntry) {
        mapView.latLonToPixel(entry.lat, entry.lon, screenPoint, true)
        canvas.drawText(entry.label, screenPoint.x, screenPoint.y, labelPaint)
        // The outline is drawn after the fill so it sits on top of the black glyph edges.
        canvas.drawText(entry.label, screenPoint.x, screenPoint.y, strokePaint)
    }

    private fun updateCities(mapView: MapView) {
        var instantCitiesQuery = false

        mapView.getMapCenter(this.center)

        val clat = this.center.latitude
        val clon = this.center.longitude

        val zoom = mapView.zoomLevel

        if (lastZoom != zoom) {
            instantCitiesQuery = true
        } else if (abs(clat - lastLatitude) > 0.2 || abs(clon - lastLongitude) > 0.2) {
            instantCitiesQuery = true
        }

        // fetch new cities
        if (instantCitiesQuery) {
            mapView.getVisibleBox(this.bounds)

            // The visible box is read only when a query is about to start, and the stored centre
            // and zoom are updated to match it.
            startCityQuery(bounds)
            lastLatitude = clat
            lastLongitude = clon
            lastZoom = zoom
        }
    }

    private fun startCityQuery(bounds: BoundingBox) {
        // Any previous query thread is interrupted and then joined, which blocks the calling draw
        // until it ends. This keeps at most one query thread alive.
        queryThread?.apply {
            if (isAlive) {
                interrupt()
                try {
                    join()
                } catch (e: InterruptedException) {
                    // This is reached only if the thread waiting in join is itself interrupted.
                    // The old thread may then still be running when the new one starts.
                    e.logExceptionWithTag()
                }
            }
        }

        queryThread = Thread {
            queryCities(bounds, this)
        }
        queryThread?.start()
    }

    private class CityEntry(val label: String, val lat: Double, val lon: Double)

    companion object {
        /**
         * NorthWest supplies the upper latitude and lower longitude, and SouthEast supplies the
         * lower latitude and upper longitude. For a box from 49 N, 8 E to 48 N, 9 E, the selection
         * keeps 48 <= lat <= 49 and 8 <= lon <= 9.
         */
        private fun queryCities(bounds: BoundingBox, overlay: CitiesOverlay) {
            val list = mutableListOf<CityEntry>()

            val cols = arrayOf("label", "lat", "lon")
            val gp1 = GeoPoint()
            bounds.getNorthWestPoint(gp1)
            val gp2 = GeoPoint()
            bounds.getSouthEastPoint(gp2)

            val selArgs = arrayOf(
                gp1.latitude.toString(),
                gp2.latitude.toString(),
                gp1.longitude.toString(),
                gp2.longitude.toString()
            )
            val cursor = overlay.db.query(
                "cities",
                cols,
                "lat <=? AND lat >=? AND lon >=? AND lon <=?",
                selArgs,
                null,
                null,
                null,
                "50"
            )
            cursor?.use { c ->
                if (c.moveToFirst()) {
                    do {
                        val label = c.getString(c.getColumnIndex("label"))
                        val lat = c.getDouble(c.getColumnIndex("lat"))
                        val lon = c.getDouble(c.getColumnIndex("lon"))

                        list.add(CityEntry(label!!, lat, lon))
                    } while (c.moveToNext())
                }
            }

            // The list is built without the lock and then swapped in whole, so the lock is held
            // only for the clear and add, and drawing waits as little as possible.
            synchronized(overlay.cities) {
                overlay.cities.clear()
                overlay.cities.addAll(list)
            }
        }
    }
}
