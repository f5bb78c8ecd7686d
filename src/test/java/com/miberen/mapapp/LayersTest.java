package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckedTextView;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.bulkdownload.LayerDatabase;
import com.miberen.mapapp.ui.GroupItem;
import com.miberen.mapapp.ui.TreeNode;
import ellero.LayersPageFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The map's layers: switching the base map, managing the layers, the legend. */
@RunWith(RobolectricTestRunner.class)
public class LayersTest {

    /** Waits until the page's list (built on a worker thread) has its adapter. */
    static RecyclerView.Adapter<?> listOf(Fragment page) throws InterruptedException {
        RecyclerView list = page.requireView().findViewById(android.R.id.list);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(list.getAdapter());
        return list.getAdapter();
    }

    /** Clicks the row of the list that shows the layer's label. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void clickRow(Fragment page, RecyclerView.Adapter adapter, LayerDatabase.LayerRecord layer) {
        RecyclerView list = page.requireView().findViewById(android.R.id.list);
        for (int pos = 0; pos < adapter.getItemCount(); pos++) {
            if (adapter.getItemViewType(pos) != 1) continue;
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 1);
            adapter.bindViewHolder(holder, pos);
            CheckedTextView label = holder.itemView.findViewById(android.R.id.text1);
            if (layer.getLabel().contentEquals(label.getText())) {
                holder.itemView.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row for " + layer.getLabel());
    }

    static List<LayerDatabase.LayerRecord> layersOf(ellero.LayersListAdapter adapter) {
        List<LayerDatabase.LayerRecord> layers = new ArrayList<>();
        for (GroupItem group : adapter.getRootItems()) {
            for (TreeNode leaf : group.getChildren()) {
                if (leaf.getData() instanceof LayerDatabase.LayerRecord) layers.add((LayerDatabase.LayerRecord) leaf.getData());
            }
        }
        return layers;
    }

    /** The drawer's "Layers" lists the layers; choosing one switches the map, a premium one not owned stays locked. */
    @Test
    public void layersEntrySwitchesTheBaseMap() throws Exception {
        standin.StandInServer[] server = new standin.StandInServer[1];
        AustraliaMapsActivity map = MapScreenTest.openMap(server);
        ListView drawer = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(drawer, 5);

        Fragment toggle = map.getSupportFragmentManager().findFragmentByTag("elleRo");
        assertNotNull(toggle);
        Fragment page = null;
        for (Fragment f : toggle.getChildFragmentManager().getFragments()) {
            if (f instanceof LayersPageFragment) page = f;
        }
        assertNotNull(page);
        ellero.OwnedLayersAdapter adapter = (ellero.OwnedLayersAdapter) listOf(page);

        long current = map.getMapView().getTiledMapLayer().getLastModified();
        LayerDatabase.LayerRecord other = null, premium = null;
        for (LayerDatabase.LayerRecord layer : layersOf(adapter)) {
            boolean locked = ExpandableLayersListFragment.Companion.getTopoLayerClasses().contains(layer.getClassName());
            if (locked && premium == null) premium = layer;
            if (!locked && other == null && layer.getId() != current && !layer.getOverlay()) other = layer;
        }
        assertNotNull(other);
        assertNotNull(premium);

        server[0].requests.clear();
        clickRow(page, adapter, other);
        assertEquals(other.getId(), map.getMapView().getTiledMapLayer().getLastModified());
        assertTrue(MapScreenTest.tileRequested(server[0], map.getMapView().getZoomLevel()));

        clickRow(page, adapter, premium);
        assertEquals(other.getId(), map.getMapView().getTiledMapLayer().getLastModified());
        boolean asked = false;
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getArguments() != null && f.getArguments().getInt("action") == 34534) asked = true;
        }
        assertTrue(asked);

        // the overlays tab shows an overlay over the map and takes it off again
        androidx.viewpager.widget.ViewPager pager = findPager(toggle.requireView());
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        Fragment overlays = null;
        for (Fragment f : toggle.getChildFragmentManager().getFragments()) {
            if (f instanceof ellero.OverlaysPageFragment) overlays = f;
        }
        assertNotNull(overlays);
        ellero.LayersListAdapter overlayAdapter = (ellero.LayersListAdapter) listOf(overlays);
        LayerDatabase.LayerRecord overlay = layersOf(overlayAdapter).get(0);
        clickRow(overlays, overlayAdapter, overlay);
        assertEquals(overlay.getId(), map.getMapView().getTiledOverlay().getLastModified());
        clickRow(overlays, overlayAdapter, overlay);
        assertEquals(null, map.getMapView().getTiledOverlay());
    }

    static androidx.viewpager.widget.ViewPager findPager(android.view.View v) {
        if (v instanceof androidx.viewpager.widget.ViewPager) return (androidx.viewpager.widget.ViewPager) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                androidx.viewpager.widget.ViewPager p = findPager(g.getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    /** Managing the layers (the intent of the map's "manage layers"): the screen lists the layers of the layer database; a row opens its details. */
    @Test
    public void manageLayersListsTheLayers() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        map.manageLayers(-1);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(map).getNextStartedActivity();
        assertEquals(ManageLayersListFragmentActivity.class.getName(), next.getComponent().getClassName());
        ManageLayersListFragmentActivity manage =
            org.robolectric.Robolectric.buildActivity(ManageLayersListFragmentActivity.class, next).setup().get();

        RecyclerView list = manage.findViewById(R.id.recyclerview);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        @SuppressWarnings("rawtypes") RecyclerView.Adapter adapter = list.getAdapter();
        assertNotNull(adapter);
        List<LayerDatabase.LayerRecord> layers = LayerDatabase.Companion.getInstance(manage).queryLayerInfos(null, null, "user_defined ASC, _id ASC");
        assertEquals(layers.size(), adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals(layers.get(0).getLabel(), ((android.widget.TextView) row.itemView.findViewById(R.id.available_layer_name)).getText().toString());

        row.itemView.performClick();
        ShadowLooper.idleMainLooper();
        android.content.Intent details = org.robolectric.Shadows.shadowOf(manage).getNextStartedActivity();
        assertNotNull(details);
        assertEquals(layers.get(0).getId(), details.getLongExtra("layerId", -2));
        org.robolectric.Robolectric.buildActivity(ManageLayerDetailsFragmentActivity.class, details).setup();
        ShadowLooper.idleMainLooper();

        // the menu's "compare maps" opens the comparison of two maps
        org.robolectric.Shadows.shadowOf(manage).clickMenuItem(20);
        android.content.Intent compare = org.robolectric.Shadows.shadowOf(manage).getNextStartedActivity();
        assertEquals(CompareMapsActivity.class.getName(), compare.getComponent().getClassName());
        CompareMapsActivity cmp = org.robolectric.Robolectric.buildActivity(CompareMapsActivity.class, compare).setup().visible().get();
        ShadowLooper.idleMainLooper();
        TiledMapLayer base = cmp.mapView.getTiledMapLayer();
        assertEquals(base.getLocalizedName(cmp), ((android.widget.TextView) cmp.findViewById(R.id.tv_layer_base)).getText().toString());

        // "select compare map" opens the second tab; the map chosen there lies over the base map
        cmp.findViewById(R.id.bt_select_compare_map).performClick();
        ShadowLooper.idleMainLooper();
        Fragment tabs = cmp.getSupportFragmentManager().findFragmentById(R.id.frag_select_maps);
        android.widget.ExpandableListView choices = null;
        for (int i = 0; i < 200 && choices == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                if (f instanceof LayerCompareFragment && f.isResumed() && f.getArguments().getInt("mode") == 1) {
                    android.widget.ExpandableListView l = f.requireView().findViewById(android.R.id.list);
                    if (l.getExpandableListAdapter() != null) choices = l;
                }
            }
        }
        assertNotNull(choices);
        LayerDatabase.LayerRecord chosen = (LayerDatabase.LayerRecord) choices.getExpandableListAdapter().getChild(0, 0);
        int flat = choices.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(0, 0));
        choices.performItemClick(choices.getAdapter().getView(flat, null, choices), flat, choices.getItemIdAtPosition(flat));
        ShadowLooper.idleMainLooper();
        assertEquals(chosen.getId(), cmp.mapView.getTiledOverlay().getLastModified());
        assertEquals(cmp.mapView.getTiledOverlay().getLocalizedName(cmp), ((android.widget.TextView) cmp.findViewById(R.id.tv_layer_compare)).getText().toString());
    }

    /** Opening the legend drawer lists the map's layer and shows the map centre's coordinates. */
    @Test
    public void legendDrawerListsTheMapLayer() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        androidx.drawerlayout.widget.DrawerLayout drawer = findDrawer(map.getWindow().getDecorView());
        drawer.openDrawer(map.findViewById(R.id.legend_drawer), false);
        ShadowLooper.idleMainLooper();

        android.widget.ExpandableListView list = map.findViewById(R.id.expandable_list);
        for (int i = 0; i < 200 && list.getExpandableListAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(list.getExpandableListAdapter());
        TiledMapLayer layer = map.getMapView().getTiledMapLayer();
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
        android.view.View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        assertTrue(texts(group).contains(layer.getLocalizedName(map)));
        android.widget.TextView coords = map.findViewById(R.id.tv_coords);
        assertTrue(coords.getText().length() > 0);
    }

    static androidx.drawerlayout.widget.DrawerLayout findDrawer(android.view.View v) {
        if (v instanceof androidx.drawerlayout.widget.DrawerLayout) return (androidx.drawerlayout.widget.DrawerLayout) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                androidx.drawerlayout.widget.DrawerLayout d = findDrawer(g.getChildAt(i));
                if (d != null) return d;
            }
        }
        return null;
    }

    static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }
}
