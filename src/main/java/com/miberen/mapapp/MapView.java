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

    abstract class MapViewDefaults {

        public static BoundingBox getVisibleBox(MapView mapView, BoundingBox receiver, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getVisibleBoundingBox");
            } else {
                if ((i & 1) != 0) {
                    receiver = new BoundingBox();
                }

                return mapView.getVisibleBox(receiver);
            }
        }

        public static void init(MapView mapView, Context ctx, File cacheDir, TiledMapLayer tml, TileMapViewCallback callback, double centerLat, double centerLon, int zoom, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: init");
            } else {
                if ((i & 16) != 0) {
                    centerLat = 0.0D;
                }

                if ((i & 32) != 0) {
                    centerLon = 0.0D;
                }

                if ((i & 64) != 0) {
                    zoom = 0;
                }

                mapView.init(ctx, cacheDir, tml, callback, centerLat, centerLon, zoom);
            }
        }

        public static boolean moveMap(MapView mapView, double latDest, double lonDest, float xPxToMove, float yPxToMove, boolean bAnimated, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: moveMap");
            } else {
                if ((i & 4) != 0) {
                    xPxToMove = 0.0F;
                }

                if ((i & 8) != 0) {
                    yPxToMove = 0.0F;
                }

                if ((i & 16) != 0) {
                    bAnimated = true;
                }

                return mapView.moveMap(latDest, lonDest, xPxToMove, yPxToMove, bAnimated);
            }
        }

        public static boolean zoomIn(MapView mapView, PointF2 ptCenterPx, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: zoomIn");
            } else {
                if ((i & 1) != 0) {
                    ptCenterPx = null;
                }

                return mapView.zoomIn(ptCenterPx);
            }
        }

        public static boolean zoomOut(MapView mapView, PointF2 ptCenterPx, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: zoomOut");
            } else {
                if ((i & 1) != 0) {
                    ptCenterPx = null;
                }

                return mapView.zoomOut(ptCenterPx);
            }
        }

        public static GeoPoint getMapCenter(MapView mapView, GeoPoint receiver, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapCenter");
            } else {
                if ((i & 1) != 0) {
                    receiver =  new GeoPoint(0.0D, 0.0D, 3, null);
                }

                return mapView.getMapCenter(receiver);
            }
        }

    }

    enum OverlayLayer {
        GROUND,
        TOPMOST;
    }

    void addOverlay(MapOverlay overlay);

    void addOverlayAt(MapOverlay mapOverlay, OverlayLayer layer);

    void removeOverlay(MapOverlay overlay);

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
}
