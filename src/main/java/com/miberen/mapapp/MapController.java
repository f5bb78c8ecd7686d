/*
 * Interface for a host that owns map views addressed by an integer index, each with an overlay
 * manager and base or tiled layers set from LayerDatabase records. Static helpers take any host
 * object and return null or an empty list when it does not implement the interface, so callers can
 * pass a context without checking its type first. The nested Defaults class bridges calls that
 * omit trailing arguments: a bit in a mask replaces the passed index with -1 before it delegates
 * to the instance method.
 */
package com.miberen.mapapp;

import app.bulkdownload.LayerDatabase;

public interface MapController {
   MapView getMapView(int index);

   void releaseMapView(int index);

   MapOverlayManager getOverlayManager(int index);

   boolean setBaseLayer(LayerDatabase.LayerRecord layer, int index);

   boolean setTiledOverlayFromLayerInfo(LayerDatabase.LayerRecord layer, int index);

   void removeOverlay(int index);

   long getLayerIdAt(int index);

   // Helpers for callers that have the hosting activity (index -1: its map view).

   static MapOverlayManager getOverlayManager(Object host) {
      // The instanceof check makes a null host or a non-controller host yield null instead of
      // throwing.
      return host instanceof MapController ? ((MapController) host).getOverlayManager(-1) : null;
   }

   static MapView getMapView(Object host) {
      return host instanceof MapController ? ((MapController) host).getMapView(-1) : null;
   }

   static java.util.List<app.overlay.MapOverlay> getMapOverlays(Object host) {
      // Reuses getMapView(host), so a non-controller host and a controller whose map view is null
      // both give an immutable empty list rather than null; callers must not add to that list.
      MapView mapView = getMapView(host);
      return mapView != null ? mapView.getMapOverlays() : java.util.Collections.emptyList();
   }

   /** Opens the layer management screen. */
   default void manageLayers(int index) {
      // Only an Activity implementer can launch the screen; for any other implementer the call
      // does nothing, and the index argument is never used.
      if (this instanceof android.app.Activity) {
         android.app.Activity activity = (android.app.Activity) this;
         activity.startActivity(new android.content.Intent(activity, ManageLayersListFragmentActivity.class));
      }
   }

   /**
    * In getMapView and getOverlayManager bit 1 of mask selects the default index, while in the two
    * layer setters, where index is the second parameter, bit 2 does.
    */
   public abstract static class Defaults {
      public static MapView getMapView(MapController controller, int index, int mask, Object superCall) {
         // A non-null superCall is rejected with UnsupportedOperationException before any
         // delegation, and the same rule holds in every method of this class.
         if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapView");
         } else {
            // Example: mask 1 with index 3 calls controller.getMapView(-1), mask 0 passes 3
            // through unchanged, and any other bits are ignored.
            if ((mask & 1) != 0) {
               index = -1;
            }

            return controller.getMapView(index);
         }
      }

      public static MapOverlayManager getOverlayManager(MapController controller, int index, int mask, Object superCall) {
         if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getOverlayManager");
         } else {
            if ((mask & 1) != 0) {
               index = -1;
            }

            return controller.getOverlayManager(index);
         }
      }

      public static boolean setBaseLayer(MapController controller, LayerDatabase.LayerRecord layer, int index, int mask, Object superCall) {
         if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setBaseLayer");
         } else {
            // Only bit 2 matters here, so mask 1 leaves the index as passed, while mask 2 or 3
            // replaces it with -1.
            if ((mask & 2) != 0) {
               index = -1;
            }

            return controller.setBaseLayer(layer, index);
         }
      }

      public static boolean setTiledOverlayFromLayerInfo(MapController controller, LayerDatabase.LayerRecord layer, int index, int mask, Object superCall) {
         if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTiledOverlayFromLayerInfo");
         } else {
            if ((mask & 2) != 0) {
               index = -1;
            }

            return controller.setTiledOverlayFromLayerInfo(layer, index);
         }
      }
   }
}
