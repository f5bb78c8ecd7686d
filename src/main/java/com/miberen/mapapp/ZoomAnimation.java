/*
 * Animates map zoom by interpolating between a start and an end zoom, splitting each interpolated
 * value into an integer zoom level and a fractional base scale on the map view.
 */
package com.miberen.mapapp;

import app.util.ErrorLog;

public final class ZoomAnimation extends TileAnimation {
   private final double delta;

   public ZoomAnimation(long startTime, double startZoom, double endZoom) {
      super(startTime, startZoom, endZoom);
      this.delta = endZoom - startZoom;
   }

   @Override
   public void update(long currentTime) {
      ScreenTileMapSurfaceView mapView = getView();
      // Nothing is updated once currentTime reaches the end time or while no view is attached.
      if (mapView != null && currentTime < getEndTime()) {
         // Progress is currentTime divided by the duration as given, and delta scales the
         // interpolated fraction.
         float prog = (float)currentTime / (float)getDuration();
         double zoom = (double)getInterpolator().getInterpolation(prog);
         zoom = ((Number)getStartValue()).doubleValue() + this.delta * zoom;
         // Example: zoom 3.25 gives level 3 and a base scale of 1.25.
         int zoomLevel = (int)Math.floor(zoom);
         // the fractional part of the zoom is applied as a scale between 1 and 2
         float f = (float)(zoom - (double)zoomLevel);
         float baseScale = f + 1.0F;
         // The level is set only when it changes, while the base scale is set on every frame.
         if (zoomLevel != mapView.getZoomLevel()) {
            mapView.setZoomLevel(zoomLevel);
         }

         mapView.setBaseScale(baseScale);
         ErrorLog.log("zoom: " + zoomLevel + ", baseScale: " + baseScale);
      }

   }
}
