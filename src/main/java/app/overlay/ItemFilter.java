/*
 * Predicate that decides a match by testing a given MapView.
 */
package app.overlay;

import com.miberen.mapapp.MapView;

public interface ItemFilter {
    public boolean matches(MapView mapView);
}
