/*
 * Interface giving access to a MapView plus a setter for an Overlay.OverlayKind value.
 */
package com.miberen.mapapp;

import geo.Overlay;

public interface PathEditListener {
   MapView getMapView();

   void setOverlayKind(Overlay.OverlayKind kind);
}
