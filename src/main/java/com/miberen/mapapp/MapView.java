/*
 * Contract for a tiled map view that projects between coordinates and screen pixels, keeps
 * overlays in layers, and moves, zooms and redraws the map. init, or attach with its defaults,
 * sets the view up with a cache directory, a tiled layer and a callback. Most default methods are
 * aliases forwarding to toPixel, locationToPoint, getMapCenter, getVisibleBox, screenToMap, redraw
 * or getViewBounds, so an implementation only supplies the abstract core. MapViewDefaults applies
 * default arguments chosen by a bit mask.
 */
package com.miberen.mapapp;

import geo.BoundingBox;
import geo.GeoPoint;
import geo.GeoPoint2;
import geo.PointF2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;

import app.overlay.MapOverlay;

import java.io.File;
import java.util.List;

/**
 * Common interface for a tiled map view.
 */
public interface MapView {

    /**
     * Each helper takes a mask in which bit n marks the n-th argument after mapView as omitted,
     * and replaces that argument with its default. A non-null superCall is refused with
     * UnsupportedOperationException.
     */
    abstract class MapViewDefaults {

        public static BoundingBox getVisibleBox(MapView mapView, BoundingBox receiver, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getVisibleBoundingBox");
            } else {
                if ((mask & 1) != 0) {
                    // Bit 1 means no receiver was given, so a fresh BoundingBox is filled instead.
                    receiver = new BoundingBox();
                }

                return mapView.getVisibleBox(receiver);
            }
        }

        public static void init(MapView mapView, Context ctx, File cacheDir, TiledMapLayer tml, TileMapViewCallback callback, double centerLat, double centerLon, int zoom, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: init");
            } else {
                // Bits 1 to 8 cover ctx, cacheDir, tml and callback, which get no defaults; only
                // the centre and zoom bits are applied.
                if ((mask & 16) != 0) {
                    centerLat = 0.0D;
                }

                if ((mask & 32) != 0) {
                    centerLon = 0.0D;
                }

                // Example: mask 112 (16 + 32 + 64) opens the map at 0/0, zoom 0.
                if ((mask & 64) != 0) {
                    zoom = 0;
                }

                mapView.init(ctx, cacheDir, tml, callback, centerLat, centerLon, zoom);
            }
        }

        public static boolean moveMap(MapView mapView, double latDest, double lonDest, float xPxToMove, float yPxToMove, boolean bAnimated, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: moveMap");
            } else {
                // Bits 1 and 2, for latDest and lonDest, are never defaulted, so the destination
                // is always taken from the caller.
                if ((mask & 4) != 0) {
                    xPxToMove = 0.0F;
                }

                if ((mask & 8) != 0) {
                    yPxToMove = 0.0F;
                }

                // Unlike the zero offsets, the animation flag defaults to true. Example: mask 24
                // (8 + 16) keeps xPxToMove but sets yPxToMove to 0 and animates.
                if ((mask & 16) != 0) {
                    bAnimated = true;
                }

                return mapView.moveMap(latDest, lonDest, xPxToMove, yPxToMove, bAnimated);
            }
        }

        public static boolean zoomIn(MapView mapView, PointF2 ptCenterPx, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: zoomIn");
            } else {
                if ((mask & 1) != 0) {
                    ptCenterPx = null;
                }

                return mapView.zoomIn(ptCenterPx);
            }
        }

        public static boolean zoomOut(MapView mapView, PointF2 ptCenterPx, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: zoomOut");
            } else {
                // Same rule as zoomIn: bit 1 replaces the centre point with null.
                if ((mask & 1) != 0) {
                    ptCenterPx = null;
                }

                return mapView.zoomOut(ptCenterPx);
            }
        }

        public static GeoPoint getMapCenter(MapView mapView, GeoPoint receiver, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapCenter");
            } else {
                if ((mask & 1) != 0) {
                    // Without a receiver, the centre is written into a new point starting at 0/0.
                    receiver =  new GeoPoint(0.0D, 0.0D);
                }

                return mapView.getMapCenter(receiver);
            }
        }

    }

    /**
     * Layers for addOverlayAt; addViewOverlay uses TOPMOST.
     */
    enum OverlayLayer {
        GROUND,
        TOPMOST;
    }

    void addOverlay(MapOverlay overlay);

    void addOverlayAt(MapOverlay mapOverlay, OverlayLayer layer);

    boolean removeOverlay(MapOverlay overlay);

    boolean containsOverlay(MapOverlay mapOverlay);

    void clearOverlays();

    boolean isReady();

    void onResume();

    void onDestroy();

    void init(Context context, File file, TiledMapLayer tiledMapLayer,
              TileMapViewCallback tileMapViewCallback,
              double mapCenterLat,
              double mapCenterLon,
              int mapCenterZoom);

    /** Same as {@link #init} with centre 0/0 and zoom 0 (the defaults of MapViewDefaults.init). */
    static void attach(MapView mapView, Context ctx, File cacheDir, TiledMapLayer tml, TileMapViewCallback callback) {
        mapView.init(ctx, cacheDir, tml, callback, 0.0, 0.0, 0);
    }

    void setTiledMapLayer(TiledMapLayer layer);

    TiledMapLayer getTiledMapLayer();

    TiledMapLayer getTiledOverlay();

    int getZoomLevel();

    boolean zoomIn(PointF2 ptCenterPx);

    boolean zoomOut(PointF2 ptCenterPx);

    boolean canZoomTo(int zoomLevel);

    boolean moveMap(final double latDest, final double lonDest,
                           float xPxToMove,
                           float yPxToMove,
                           boolean bAnimated);

    PointF2 zoomAt(double zoomDest, double newMapCenterLat, PointF2 newMapCenterPx, boolean bAnimated);

    boolean zoomToBox(double north, double east, double south, double west,
                     PointF2 ptCenterPx, PointF2 maxScreen, boolean bAnimated);

    BoundingBox getVisibleBox(BoundingBox rcv);

    PointF2 locationToPoint(Location l, PointF2 rcv);

    void setClipRect(Rect clip);

    boolean isDrawing();

    GeoPoint getMapCenter(GeoPoint rcv);

    /** @return the map center in a new point. */
    default GeoPoint getMapCenter() {
        // Allocates a fresh receiver on each call; getMapCenter(rcv) lets hot paths reuse a point.
        return getMapCenter(new GeoPoint(0.0, 0.0));
    }

    void setMapCenterLatLon(double lat, double lon);

    void setDoDraw(boolean bDraw);

    void redraw();

    float getOverZoomFactor();

    void setMapCenter(GeoPoint2 p);

    float getMapRotation();

    float getHeading();

    double getMetersPerPixel();

    void invalidate();

    float getBaseScale();

    int getZoomLevelAdjustedToESPGS3857();

    PointF2 toPixel(GeoPoint2 geoPoint2, PointF2 rcv);

    int getUniqueTileZoomLevel();

    GeoPoint screenToMap(float x, float y, GeoPoint rcv);

    int getPendingRequestsCount();

    int countTilesIn(BoundingBox boundingBox);

    /**
     * Drawing methods.
     */
    void drawBitmap(Bitmap bitmap, int left, int top, float rotation, List<MapOverlay> overlayList);

    /**
     * Get the view overlays of this instance.
     *
     * @return A list of the view overlays.
     */
    List getViewOverlays();

    List<MapOverlay> getMapOverlays();

    boolean isAnimating();

    int getHeight();

    /** Sets [rcv] to the bounds of the view (0, 0, width, height). */
    void getViewBounds(Rect rcv);

    /** @return the visible (geographic) bounds of the view. */
    default BoundingBox getViewBounds() {
        // Although it shares a name with getViewBounds(Rect), which gives pixel bounds, this
        // returns the geographic box from getVisibleBox.
        return getVisibleBox(new BoundingBox());
    }

    void setZoomLevel(int zoom);

    // Callers name the projection in several ways; these delegate to toPixel / locationToPoint /
    // getMapCenter (implementations may override them).

    default PointF2 geoToScreen(GeoPoint gp, PointF2 rcv) {
        // The aliases below all end in toPixel, locationToPoint, getMapCenter, getVisibleBox,
        // screenToMap or redraw. Overriding one of those core methods therefore changes every
        // alias built on it.
        return toPixel(gp, rcv);
    }

    default PointF2 geoToScreen(double lat, double lon, PointF2 rcv, boolean clip) {
        // The clip flag is dropped here and a new GeoPoint is built on each call; latLonToScreen,
        // latLonToPixel and latLonToGeo all route through this overload.
        return toPixel(new GeoPoint(lat, lon), rcv);
    }

    default PointF2 latLonToScreen(double lat, double lon, PointF2 rcv, boolean clip) {
        return geoToScreen(lat, lon, rcv, clip);
    }

    default PointF2 latLonToPixel(double lat, double lon, PointF2 rcv, boolean clip) {
        return geoToScreen(lat, lon, rcv, clip);
    }

    default PointF2 geoPointToScreen(GeoPoint gp, PointF2 rcv) {
        return geoToScreen(gp, rcv);
    }

    default PointF2 geoToPixel(GeoPoint gp, PointF2 rcv) {
        return geoToScreen(gp, rcv);
    }

    default PointF2 geoToViewPixel(GeoPoint gp, PointF2 rcv) {
        return geoToScreen(gp, rcv);
    }

    default PointF2 locationToScreen(Location l, PointF2 rcv) {
        return locationToPoint(l, rcv);
    }

    default GeoPoint fillMapCenter(GeoPoint rcv) {
        return getMapCenter(rcv);
    }

    default PointF2 toScreenPoint(GeoPoint2 gp, PointF2 rcv) {
        return toPixel(gp, rcv);
    }

    default BoundingBox getVisibleBounds(BoundingBox rcv) {
        return getVisibleBox(rcv);
    }

    default BoundingBox fillViewBounds(BoundingBox rcv) {
        return getVisibleBox(rcv);
    }

    default GeoPoint toGeoPoint(float x, float y, GeoPoint rcv) {
        return screenToMap(x, y, rcv);
    }

    default void refreshMap() {
        redraw();
    }

    default GeoPoint getCenter(GeoPoint rcv) {
        return getMapCenter(rcv);
    }

    default GeoPoint screenToGeo(float x, float y, GeoPoint rcv) {
        return screenToMap(x, y, rcv);
    }

    default PointF2 latLonToGeo(double lat, double lon, PointF2 rcv, boolean clip) {
        return geoToScreen(lat, lon, rcv, clip);
    }

    default void getScreenRect(Rect rcv) {
        // Pixel bounds: the Rect counterpart of the BoundingBox aliases.
        getViewBounds(rcv);
    }

    /** Fills [rcv] with the visible bounds. */
    default BoundingBox setBounds(BoundingBox rcv) {
        return getVisibleBox(rcv);
    }

    /**
     * Projects the line from lat0/lon0 to lat1/lon1 to screen points clipped to the view;
     * false if the line is not visible.
     */
    boolean clipLineToView(double lat0, double lon0, double lat1, double lon1, PointF2 reuse0, PointF2 reuse1,
                           boolean keepOrder);

    default boolean projectLine(double lat0, double lon0, double lat1, double lon1, PointF2 reuse0, PointF2 reuse1,
                                boolean keepOrder) {
        return clipLineToView(lat0, lon0, lat1, lon1, reuse0, reuse1, keepOrder);
    }

    /** Adds an overlay drawn above the map overlays. */
    default void addViewOverlay(MapOverlay overlay) {
        addOverlayAt(overlay, OverlayLayer.TOPMOST);
    }

    /** true when the map's scale changed in a way zoom, center and base scale do not show. */
    default boolean needsScaleUpdate() {
        // Defaults to false, so callers see no scale change unless an implementation overrides
        // this.
        return false;
    }

    /**
     * Static form of getViewBounds(), filling a new box from getVisibleBox.
     */
    static BoundingBox getVisibleBBox(MapView mapView) {
        return mapView.getVisibleBox(new BoundingBox());
    }

    /** The zoom level at which [bb] fits into the view. */
    default int getZoomForBounds(BoundingBox bb) {
        BoundingBox visible = getVisibleBox(new BoundingBox());
        // Spans are absolute differences in degrees, so the order of east and west, or of north
        // and south, does not matter.
        double visW = Math.abs(visible.getEast() - visible.getWest());
        double visH = Math.abs(visible.getNorth() - visible.getSouth());
        double bbW = Math.abs(bb.getEast() - bb.getWest());
        double bbH = Math.abs(bb.getNorth() - bb.getSouth());
        // A zero span on either box, such as a single point, leaves the zoom unchanged and avoids
        // dividing by zero or taking the log of zero.
        if (visW <= 0 || visH <= 0 || bbW <= 0 || bbH <= 0) {
            return getZoomLevel();
        }
        // The smaller ratio belongs to the axis that limits the fit. Each doubling of that ratio
        // allows one more zoom level, and floor rounds down so bb still fits.
        double factor = Math.min(visW / bbW, visH / bbH);
        // Example: at zoom 12, with a visible box of 10 by 8 degrees and bb of 2 by 4, factor is
        // min(5, 2) = 2, giving 13; a bb of 40 by 32 gives factor 0.25 and zoom 10. The result is
        // not clamped to any zoom range.
        return getZoomLevel() + (int) Math.floor(Math.log(factor) / Math.log(2));
    }
}
