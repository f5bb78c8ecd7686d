/*
 * Hosts a tiled map view with zoom controls and a toolbar, and sets the map up in one of two ways.
 * A config passed through setInitConfig drives the setup. Without one, the layer, center and zoom
 * come from default shared preferences, and a MapControlsFragment is added. The zoom buttons drive
 * the map view. The fragment, as the map view's callback, keeps those buttons enabled only within
 * the layer's zoom range and re-applies the pending config when asked. pendingConfig and the
 * initialized flag link setInitConfig, onCreateView, applyConfig and onDestroyView, so a config
 * can arrive before or after the view exists.
 */
package com.miberen.mapapp;

import app.util.DialogHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.projection.ProjectionChangeListener;
import com.miberen.mapapp.tiles.TiledMapLayerFactory;
import com.miberen.mapapp.ui.SMZoomControls;

/**
 * Just a very simple tile map view.
 *
 */
public final class TileMapFragment extends Fragment implements TileMapViewCallback {

    /**
     * Null until onCreateView runs, which is why setInitConfig checks it before applying a config.
     */
    private ScreenTileMapView2 mapView;
    private OverlayManager overlayManager;
    public SMZoomControls zoomCtrls;
    private Toolbar toolbar;

    /**
     * Kept after it is applied, because shouldHandleTouch and applyPendingState read it again
     * later.
     */
    private TileMapPreviewFragment.TileMapInitConfig pendingConfig;
    /**
     * When non-null, it receives the map view at the end of applyPendingState.
     */
    private TileMapPreviewFragment.TileMapReadyCallback pendingCallback;

    /**
     * Keeps applyConfig from calling mapView.initialize twice for one view, and is cleared in
     * onDestroyView so a recreated view gets initialized again.
     */
    private boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tilemap_fragment, container, false);

        mapView = v.findViewById(R.id.mapview);
        zoomCtrls = v.findViewById(R.id.zoom_controls);
        toolbar = v.findViewById(R.id.toolbar);

        // With a config present, the stored preferences are ignored and no controls fragment is
        // added.
        if (pendingConfig != null) {
            applyConfig(pendingConfig);
        } else {
            Context ctx = requireContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // -1 is passed on to the layer factory when no layer id has been stored.
            long layerId = prefs.getLong("map.layer.id", -1);
            // the mask 8 selects the default value of the last parameter
            TiledMapLayer tl = TiledMapLayerFactory.getTiledMapLayer(TiledMapLayerFactory.Companion.getInstance(ctx), ctx, layerId, true, null, 8, null);

            // Position is stored as integer E6 values; missing keys fall back to 0, as the zoom
            // does.
            double lat = GeoPoint.Companion.fromE6(prefs.getInt("map.lat", 0));
            double lon = GeoPoint.Companion.fromE6(prefs.getInt("map.lon", 0));
            int zoom = prefs.getInt("map.zoom", 0);

            mapView.initialize(ctx, TileStorage.INSTANCE.getCacheRoot(ctx), tl, this, lat, lon, zoom);

            // The controls fragment is added only on this preference path.
            getChildFragmentManager().beginTransaction().add(R.id.map_controls_container, new MapControlsFragment()).commit();
        }

        zoomCtrls.setOnZoomClickListener(new SMZoomControls.OnZoomClickListener() {
            @Override
            public void onZoomLevelClicked() {
            }

            @Override
            public void onZoomInClicked() {
                // Controls are refreshed only when zoomIn reports that the zoom actually changed.
                if (mapView.zoomIn(null)) {
                    updateZoomControls(mapView.getZoomLevel());
                }
            }

            @Override
            public void onZoomOutClicked() {
                if (mapView.zoomOut(null)) {
                    updateZoomControls(mapView.getZoomLevel());
                }
            }

            @Override
            public boolean onZoomLongClicked() {
                return false;
            }

        });

        Object companion = OverlayManager.Companion;
        Context ctx = requireContext();
        // Uses the application context and a map view that both branches above have already
        // initialized.
        overlayManager = new OverlayManager(ctx.getApplicationContext(), mapView);

        Menu menu = toolbar.getMenu();
        // Items get ids 1 and 2, which the switch below matches.
        addMenuItems(menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                    case 1: {
                        DialogHelper.showDialogFragment(getActivity(), new ElleRoFragment.ElleRoDialog(), "elleRo");
                        break;
                    }

                    case 2:
                        FragmentActivity activity = getActivity();
                        // The item is reported as handled even when the host activity is not a
                        // MapActivityHost and nothing is shared.
                        if (activity instanceof MapActivityHost) {
                            ShareHelper.INSTANCE.share(activity, ((MapActivityHost) activity).getShareContent());
                        }
                        break;
                    default:
                        // Unknown ids return false so the click can be handled elsewhere.
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.release();
        mapView.recycle();
        // Lets applyConfig initialize the next view this fragment creates.
        initialized = false;
    }

    private void addMenuItems(Menu menu) {
        menu.add(0, 1, 0, MapAppStrings.layers).setIcon(R.drawable.ic_layers).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, MapAppStrings.share).setIcon(ActionIcons.Companion.getIcon(0)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void applyConfig(TileMapPreviewFragment.TileMapInitConfig config) {
        Context ctx = requireContext();

        // On the first call the map is initialized with the config's cache dir, or the default
        // cache root when that is null; later calls only update the settings below.
        if (!initialized) {
            mapView.setDoDraw(config.getDoDraw());

            mapView.initialize(ctx,
                    config.getCacheDir() != null ? config.getCacheDir() : TileStorage.INSTANCE.getCacheRoot(ctx.getApplicationContext()),
                    config.getLayer(),
                    this,
                    config.getLat(), config.getLon(), config.getZoom());

            initialized = true;
        }
        mapView.setOffline(config.isOffline());
        mapView.setTapZoomEnabled(config.getTapZoomEnabled());

        // Center and zoom are applied on every call, even right after initialize has received the
        // same values.
        mapView.setMapCenter(config.getLat(), config.getLon());

        // Set zoom
        mapView.zoomTo(config.getZoom());
        mapView.setShowZoomAnimation(config.getShowZoomAnimation());

        // hide the zoom controls if they are not wanted
        if (!config.getShowZoomControls())
            zoomCtrls.setVisibility(View.GONE);
    }

    /**
     * Zoom-in stays enabled below the layer's max level. Zoom-out stays enabled above the min
     * level or while an over-zoom step is active. With min 0 and max 18, zoom 18 disables zoom-in,
     * and zoom 0 with over-zoom step 0 disables zoom-out. Nothing changes when the map has no
     * layer.
     */
    private void updateZoomControls(int newZoom) {
        TiledMapLayer tl = mapView.getTiledMapLayer();
        if (tl != null) {
            SMZoomControls zctrls = zoomCtrls;
            zctrls.setIsZoomInEnabled(newZoom < tl.getMaxZoomLevel());
            boolean isZoomOutEnabled = newZoom > tl.getMinZoomLevel() || mapView.getOverZoomStep() > 0;
            zctrls.setIsZoomOutEnabled(isZoomOutEnabled);
            zctrls.setZoomLevel(newZoom);
        }
    }

    public final ScreenTileMapView2 getMapView() {
        return mapView;
    }

    public final OverlayManager getOverlayManager() {
        return overlayManager;
    }

    /**
     * The config is applied right away if the view exists; otherwise onCreateView applies it.
     */
    public final void setInitConfig(Context ctx, TileMapPreviewFragment.TileMapInitConfig initConfig) {
        pendingConfig = initConfig;
        if (mapView != null) {
            applyConfig(initConfig);
        }
    }

    @Override
    public void onZoomChanged(int newZoom) {
        updateZoomControls(newZoom);
    }

    @Override
    public void onScaleChanged(float scale) {
    }

    @Override
    public boolean shouldHandleTouch(MotionEvent e) {
        // Returns true only when a config exists and marks the map as non-interactive.
        return pendingConfig != null && pendingConfig != null && !pendingConfig.isInteractive();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(float deltaX, float deltaY) {
        return false;
    }

    @Override
    public void onRotationChanged(float rotationAngle) {
    }

    @Override
    public void onMapTouch(MotionEvent e) {
    }

    @Override
    public void onProjectionChanged(ProjectionChangeListener newProjection) {
    }

    /**
     * Re-applies the pending center and zoom, then hands the map view to the ready callback if one
     * is set.
     */
    @Override
    public void applyPendingState() {
        TileMapPreviewFragment.TileMapInitConfig config = pendingConfig;
        if (config != null) {
            mapView.setMapCenter(config.getLat(), config.getLon());
            mapView.zoomTo(config.getZoom());
        }

        TileMapPreviewFragment.TileMapReadyCallback cb = pendingCallback;
        if (cb != null) {
            cb.onMapViewReady(mapView);
        }
    }

}
