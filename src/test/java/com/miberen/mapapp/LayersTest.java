/*
 * Tests the map's layers through the app's own screens: switching base maps and overlays in the
 * Layers drawer, the manage-layers list and map comparison, the legend drawer, the out-of-bounds
 * tile, and the "Add map" wizards that turn MBTiles files, online tile URLs, WMS servers, tile
 * folders and Mapsforge files into stored layers. Shared helpers chain together: layersPage()
 * opens the drawer's page, listOf() waits for its adapter, layersOf() flattens its tree and
 * clickRow() clicks a layer's row; addMap(), wizard(), started(), pagesOf() and submit() step
 * through the wizards, and storedLayer() with resume() check that the map shows the result. Pro
 * access is static state set by reflection in setPro() and through the billing repository's owned
 * SKUs, so setPro(true) must come before a pro entry is chosen, and @After unpaid() resets both.
 * Many steps run on worker threads, so results are polled with waitFor or an idle loop instead of
 * being read at once.
 */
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
        // Polls up to 200 times with 50 ms sleeps (about 10 s), draining the main looper between
        // polls so the adapter set from the worker thread's result gets installed.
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
        // Binds each row of view type 1 into a fresh holder and compares its label text with the
        // layer's label; rows of other view types are skipped, and the first match is clicked.
        RecyclerView list = page.requireView().findViewById(android.R.id.list);
        // When no row carries the label the loop ends and the AssertionError below names the
        // layer.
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

    /**
     * Walks the two-level tree of the adapter's root groups and keeps the leaves whose data is a
     * LayerRecord, in group order.
     */
    static List<LayerDatabase.LayerRecord> layersOf(ellero.LayersListAdapter adapter) {
        List<LayerDatabase.LayerRecord> layers = new ArrayList<>();
        for (GroupItem group : adapter.getRootItems()) {
            for (TreeNode leaf : group.getChildren()) {
                if (leaf.getData() instanceof LayerDatabase.LayerRecord) layers.add((LayerDatabase.LayerRecord) leaf.getData());
            }
        }
        return layers;
    }

    /** Opens the drawer's "Layers" entry and returns the layer toggle's page of layers. */
    static Fragment layersPage(AustraliaMapsActivity map) {
        // Drawer id 5 is the "Layers" entry; clicking it adds the layer toggle fragment under the
        // tag "elleRo".
        ListView drawer = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(drawer, 5);

        Fragment toggle = map.getSupportFragmentManager().findFragmentByTag("elleRo");
        assertNotNull(toggle);
        Fragment page = null;
        // The layers page is a child fragment of the toggle; if several are present the last one
        // found is used.
        for (Fragment f : toggle.getChildFragmentManager().getFragments()) {
            if (f instanceof LayersPageFragment) page = f;
        }
        assertNotNull(page);
        return page;
    }

    /** The drawer's "Layers" lists the layers; choosing one switches the map, a premium one not owned stays locked. */
    @Test
    public void layersEntrySwitchesTheBaseMap() throws Exception {
        standin.StandInServer[] server = new standin.StandInServer[1];
        AustraliaMapsActivity map = MapScreenTest.openMap(server);
        Fragment page = layersPage(map);
        Fragment toggle = page.requireParentFragment();
        ellero.OwnedLayersAdapter adapter = (ellero.OwnedLayersAdapter) listOf(page);

        // The map layer's getLastModified() is compared with layer ids throughout, because
        // selecting a layer makes it equal to the LayerRecord's id.
        long current = map.getMapView().getTiledMapLayer().getLastModified();
        LayerDatabase.LayerRecord other = null, premium = null;
        for (LayerDatabase.LayerRecord layer : layersOf(adapter)) {
            // A layer counts as locked when its class is among the topo layer classes. The first
            // locked layer becomes the premium one; "other" is the first unlocked base layer (no
            // overlay) that is not the one already shown.
            boolean locked = ExpandableLayersListFragment.Companion.getTopoLayerClasses().contains(layer.getClassName());
            if (locked && premium == null) premium = layer;
            if (!locked && other == null && layer.getId() != current && !layer.getOverlay()) other = layer;
        }
        assertNotNull(other);
        assertNotNull(premium);

        // Clearing the log first means only requests made after the switch count toward the tile
        // check.
        server[0].requests.clear();
        clickRow(page, adapter, other);
        assertEquals(other.getId(), map.getMapView().getTiledMapLayer().getLastModified());
        boolean fetched = MapScreenTest.tileRequested(server[0], map.getMapView().getZoomLevel());
        assertTrue("zoom " + map.getMapView().getZoomLevel() + ", asked for " + server[0].requests, fetched);

        // Choosing a locked layer leaves the map on "other" and instead opens a dialog fragment
        // whose "action" argument is 34534.
        clickRow(page, adapter, premium);
        assertEquals(other.getId(), map.getMapView().getTiledMapLayer().getLastModified());
        boolean asked = false;
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getArguments() != null && f.getArguments().getInt("action") == 34534) asked = true;
        }
        assertTrue(asked);

        // the overlays tab shows an overlay over the map and takes it off again
        androidx.viewpager.widget.ViewPager pager = findPager(toggle.requireView());
        // Tab 1 of the toggle's pager holds the overlays page; the idle lets its fragment be
        // created.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        Fragment overlays = null;
        for (Fragment f : toggle.getChildFragmentManager().getFragments()) {
            if (f instanceof ellero.OverlaysPageFragment) overlays = f;
        }
        assertNotNull(overlays);
        ellero.LayersListAdapter overlayAdapter = (ellero.LayersListAdapter) listOf(overlays);
        LayerDatabase.LayerRecord overlay = layersOf(overlayAdapter).get(0);
        // The first click puts the overlay on the map and the second click on the same row takes
        // it off, leaving no overlay.
        clickRow(overlays, overlayAdapter, overlay);
        assertEquals(overlay.getId(), map.getMapView().getTiledOverlay().getLastModified());
        clickRow(overlays, overlayAdapter, overlay);
        assertEquals(null, map.getMapView().getTiledOverlay());
    }

    /**
     * Depth-first search returning the first ViewPager in the tree, or null when there is none.
     */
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
        // Asks the map to open the manage-layers screen; the intent is taken from the map
        // activity's own started queue.
        map.manageLayers(-1);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(map).getNextStartedActivity();
        assertEquals(ManageLayersListFragmentActivity.class.getName(), next.getComponent().getClassName());
        ManageLayersListFragmentActivity manage =
            org.robolectric.Robolectric.buildActivity(ManageLayersListFragmentActivity.class, next).setup().get();

        RecyclerView list = manage.findViewById(R.id.recyclerview);
        // The list's adapter is set once the layer query finishes in the background, hence the
        // same 10 s polling as listOf().
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        @SuppressWarnings("rawtypes") RecyclerView.Adapter adapter = list.getAdapter();
        assertNotNull(adapter);
        // Queries the layers in the same order the screen lists them, user_defined first then _id,
        // so row 0 must match layers.get(0).
        List<LayerDatabase.LayerRecord> layers = LayerDatabase.Companion.getInstance(manage).queryLayerInfos(null, null, "user_defined ASC, _id ASC");
        assertEquals(layers.size(), adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals(layers.get(0).getLabel(), ((android.widget.TextView) row.itemView.findViewById(R.id.available_layer_name)).getText().toString());

        row.itemView.performClick();
        ShadowLooper.idleMainLooper();
        android.content.Intent details = org.robolectric.Shadows.shadowOf(manage).getNextStartedActivity();
        assertNotNull(details);
        // The default of -2 makes a missing "layerId" extra fail instead of matching a real id.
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
        // The base-layer label shows the localized name of the comparison map's current base
        // layer.
        assertEquals(base.getLocalizedName(cmp), ((android.widget.TextView) cmp.findViewById(R.id.tv_layer_base)).getText().toString());

        // "select compare map" opens the second tab; the map chosen there lies over the base map
        cmp.findViewById(R.id.bt_select_compare_map).performClick();
        ShadowLooper.idleMainLooper();
        Fragment tabs = cmp.getSupportFragmentManager().findFragmentById(R.id.frag_select_maps);
        android.widget.ExpandableListView choices = null;
        // Waits until the resumed LayerCompareFragment with "mode" 1 (the compare tab) has a list
        // with an adapter; both tabs are instances of the same class, and only the argument tells
        // them apart.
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
        // An expandable list's rows are flat positions, so child (0, 0) is converted to its flat
        // position before the click; the chosen map then lies over the base map.
        int flat = choices.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(0, 0));
        choices.performItemClick(choices.getAdapter().getView(flat, null, choices), flat, choices.getItemIdAtPosition(flat));
        ShadowLooper.idleMainLooper();
        assertEquals(chosen.getId(), cmp.mapView.getTiledOverlay().getLastModified());
        assertEquals(cmp.mapView.getTiledOverlay().getLocalizedName(cmp), ((android.widget.TextView) cmp.findViewById(R.id.tv_layer_compare)).getText().toString());
    }

    /** The manage-layers rows show their names in a colour apart from the row's; a selected row stands apart from the others. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void manageLayersRowsShowTheirNames() throws Exception {
        // With a null label addMap only opens the manage-layers screen without touching its menu.
        ManageLayersListFragmentActivity manage = addMap(MapScreenTest.openMap(new standin.StandInServer[1]), null);
        RecyclerView list = manage.findViewById(R.id.recyclerview);
        assertTrue(OfflineMapsTest.waitFor(() -> list.getAdapter() != null));
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        int name = ((android.widget.TextView) row.itemView.findViewById(R.id.available_layer_name)).getCurrentTextColor();
        // The row's background is a ColorDrawable, so its colour can be compared with the name's
        // text colour.
        int normal = ((android.graphics.drawable.ColorDrawable) row.itemView.getBackground()).getColor();
        assertNotEquals(normal, name);

        row.itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Binding the same row again after the click picks up the selection, which must change the
        // background colour.
        adapter.bindViewHolder(row, 0);
        assertNotEquals(normal, ((android.graphics.drawable.ColorDrawable) row.itemView.getBackground()).getColor());
    }

    /** Opens the legend drawer and waits until its first group is the map's layer; gives the legend's list. */
    static android.widget.ExpandableListView openLegend(AustraliaMapsActivity map) throws InterruptedException {
        // Opens the legend drawer without animation so it is open at once, then waits until group
        // 0's texts contain the current layer's localized name, that is, until the legend has been
        // rebuilt for this layer.
        findDrawer(map.getWindow().getDecorView()).openDrawer(map.findViewById(R.id.legend_drawer), false);
        android.widget.ExpandableListView list = map.findViewById(R.id.expandable_list);
        String name = map.getMapView().getTiledMapLayer().getLocalizedName(map);
        assertTrue(name, OfflineMapsTest.waitFor(() -> list.getExpandableListAdapter() != null
            && list.getExpandableListAdapter().getGroupCount() > 0
            && texts(list.getExpandableListAdapter().getGroupView(0, true, null, list)).contains(name)));
        return list;
    }

    /** Opening the legend drawer lists the map's layer and shows the map centre's coordinates. */
    @Test
    public void legendDrawerListsTheMapLayer() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        openLegend(map);
        android.widget.TextView coords = map.findViewById(R.id.tv_coords);
        assertTrue(coords.getText().length() > 0);
    }

    /** Each base layer of the Layers drawer (premium ones bought) opens its legend; Land cover's and Hydrology's show their page. */
    @Test
    public void eachBaseLayerOpensItsLegend() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // Marks every premium SKU as owned so that no base layer is locked and each one can be
        // switched to.
        BillingRepository.Companion.getInstance().getOwnedSkus().addAll(ProUpgradeManager.CONFIG.layerClassNamesBySku().keySet());
        Fragment page = layersPage(map);
        ellero.OwnedLayersAdapter adapter = (ellero.OwnedLayersAdapter) listOf(page);
        List<String> pages = new ArrayList<>();
        // Overlays are skipped; for each base layer the legend is opened, and each child view
        // holding a WebView adds the URL it loaded.
        for (LayerDatabase.LayerRecord layer : layersOf(adapter)) {
            if (layer.getOverlay()) continue;
            clickRow(page, adapter, layer);
            assertEquals(layer.getId(), map.getMapView().getTiledMapLayer().getLastModified());
            android.widget.ExpandableListView legend = openLegend(map);
            int children = legend.getExpandableListAdapter().getChildrenCount(0);
            for (int c = 0; c < children; c++) {
                android.webkit.WebView web = legend.getExpandableListAdapter().getChildView(0, c, c == children - 1, null, legend).findViewById(R.id.webView);
                if (web == null) continue;
                String url = org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
                pages.add(url);
                try (java.io.InputStream in = map.getAssets().open(url.substring("file:///android_asset/".length()))) {
                    assertTrue(url, in.read() != -1);
                }
            }
            // Closing the legend drawer again leaves the screen ready for the next layer's click.
            findDrawer(map.getWindow().getDecorView()).closeDrawer(map.findViewById(R.id.legend_drawer), false);
        }
        // Across all base layers exactly two legend pages load, in layer order.
        assertEquals(java.util.Arrays.asList("file:///android_asset/legend_au_landcover.html", "file:///android_asset/legend_au_hydrology.html"), pages);
    }

    /** A map scrolled past its layer's bounds shows the layer's out-of-bounds tile there. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void mapPastTheLayersBoundsShowsTheOutOfBoundsTile() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ScreenTileMapView2 view = map.getMapView();
        OobTiledMapLayer layer = (OobTiledMapLayer) view.getTiledMapLayer();
        // The reference colour is the pixel at (128, 128) in the middle of the layer's
        // out-of-bounds tile, read from the app's assets.
        int oob = android.graphics.BitmapFactory.decodeStream(map.getAssets().open(layer.getOutOfBoundsTile())).getPixel(128, 128);
        view.zoomTo(8);
        // At zoom 8 the point 10, -120 lies outside the layer's bounds, which the next assertion
        // confirms before drawing.
        view.setMapCenterLatLon(10, -120);
        assertTrue(!layer.isLatLonInBounds(10, -120, 8));
        // the map draws its tiles into an RGB 565 bitmap: the colour's bits that it keeps
        assertTrue(Integer.toHexString(oob), shows(view, p -> (p & 0xF8FCF8) == (oob & 0xF8FCF8)));
    }

    /**
     * Depth-first search returning the first DrawerLayout in the tree, or null.
     */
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

    /**
     * Joins the text of every TextView in the tree, depth-first, each followed by a newline; views
     * that are neither text nor group add nothing.
     */
    static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }

    /** The billing stand-in answers unpaid; the map file imports are pro features: a test buys them by the pro flags. */
    static void setPro(boolean pro) throws Exception {
        // Writes the pro flags straight into the private purchasedFlags field of the
        // ProUpgradeManager.CONFIG instance; true sets the value 0x1d969 and false sets 0, which
        // takes the pro features away again.
        java.lang.reflect.Field f = GoogleIabManager.class.getDeclaredField("purchasedFlags");
        f.setAccessible(true);
        f.set(ProUpgradeManager.CONFIG.getOrCreate(org.robolectric.RuntimeEnvironment.getApplication()), pro ? 0x1d969 : 0);
    }

    @org.junit.After
    public void unpaid() throws Exception {
        // The repository is null when no test created it, so only an existing one has its owned
        // SKUs cleared.
        BillingRepository repo = BillingRepository.Companion.getInstance();
        if (repo != null) repo.getOwnedSkus().clear();
        setPro(false);
    }

    /** Opens the manage-layers screen from the map and (label given) its "Add map" dialog (menu 2300), clicking the dialog's button of that label. */
    static ManageLayersListFragmentActivity addMap(AustraliaMapsActivity map, String label) throws Exception {
        // Returns the manage-layers screen, after clicking the "Add map" dialog's button of that
        // label when a label is given.
        map.manageLayers(-1);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(map).getNextStartedActivity();
        ManageLayersListFragmentActivity manage =
            org.robolectric.Robolectric.buildActivity(ManageLayersListFragmentActivity.class, next).setup().visible().get();
        if (label == null) return manage;
        org.robolectric.Shadows.shadowOf(manage).clickMenuItem(2300);
        ShadowLooper.idleMainLooper();
        DialogFragment menu = null;
        // The menu is the MapMenuFragment among the screen's fragments; if several are present the
        // last one is used.
        for (Fragment f : manage.getSupportFragmentManager().getFragments()) if (f instanceof MapMenuFragment) menu = (DialogFragment) f;
        assertNotNull(menu);
        android.view.View button = OfflineMapsTest.findByText(menu.requireView(), label);
        assertNotNull(label, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
        return manage;
    }

    /** Opens the wizard of the "Add map" dialog's button of that label (pro version) and gives its screen, set up. */
    static <T extends androidx.fragment.app.FragmentActivity> T wizard(AustraliaMapsActivity map, String label, Class<T> cls) throws Exception {
        // setPro comes first: without it the "Add map" dialog offers the upgrade instead of the
        // wizard, as the MBTiles test shows.
        setPro(true);
        addMap(map, label);
        T wizard = org.robolectric.Robolectric.buildActivity(cls, started(cls)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return wizard;
    }

    /** The wizard's pages (its fragment in the screen's content). */
    static app.caps.BaseInfoFragment<?> pagesOf(androidx.fragment.app.FragmentActivity wizard) {
        // The wizard's pages are the fragment in android.R.id.content, a BaseInfoFragment whose
        // pager the tests step through.
        return (app.caps.BaseInfoFragment<?>) wizard.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The next activity of that class started by any screen (the system pickers' intents passed over). */
    static android.content.Intent started(Class<?> cls) throws InterruptedException {
        // Each poll takes one intent off the application's queue, so intents of other classes,
        // such as system pickers, are consumed and dropped; when the wait times out the last
        // intent taken is returned, whatever its class, or null.
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        android.content.Intent[] next = new android.content.Intent[1];
        OfflineMapsTest.waitFor(() -> (next[0] = app.getNextStartedActivity()) != null
            && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()));
        return next[0];
    }

    /** Shows the layer handed to the map once the map screen resumes. */
    static void resume(AustraliaMapsActivity map) {
        // Pausing then resuming the map makes it pick up the layer stored in the meantime in
        // onResume.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(map);
        ShadowLooper.idleMainLooper();
    }

    /** Job 7: an MBTiles file picked in the "Add map" dialog (pro version) is added as a layer; the map draws its tiles. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void mbtilesFileBecomesALayer() throws Exception {
        // The same "Add map" button first shows the free version's behaviour: an
        // UpgradeDialogFragment instead of the import.
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // the free version offers the upgrade instead of the import
        ManageLayersListFragmentActivity free = addMap(map, "MBTiles");
        boolean upgrade = false;
        for (Fragment f : free.getSupportFragmentManager().getFragments()) upgrade |= f instanceof UpgradeDialogFragment;
        assertTrue(upgrade);
        setPro(true);
        // Any file left by an earlier run is deleted so the tables below are created fresh.
        java.io.File file = new java.io.File(map.getCacheDir(), "test.mbtiles");
        file.delete();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        String[][] meta = {{"name", "Test tiles"}, {"format", "png"}, {"minzoom", "0"}, {"maxzoom", "3"}, {"bounds", "110,-45,155,-10"}};
        for (String[] m : meta) db.execSQL("INSERT INTO metadata VALUES (?, ?)", m);
        // Every tile is the same 256 by 256 PNG filled with opaque magenta, which shows() looks
        // for at the map's centre.
        android.graphics.Bitmap tile = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
        tile.eraseColor(0xFFFF00FF);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        tile.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // Fills the full pyramid for zooms 0 to 3, 2^z by 2^z tiles each: 1 + 4 + 16 + 64 = 85
        // rows.
        for (int z = 0; z <= 3; z++)
            for (int x = 0; x < (1 << z); x++)
                for (int y = 0; y < (1 << z); y++)
                    db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[]{z, x, y, png.toByteArray()});
        db.close();

        pickInAddMap(map, "MBTiles", file);

        android.content.Intent add = started(AddOfflineArchiveMapActivity.class);
        AddOfflineArchiveMapActivity screen = org.robolectric.Robolectric.buildActivity(AddOfflineArchiveMapActivity.class, add).setup().visible().get();
        // The maximum zoom field is filled from the metadata's maxzoom of 3.
        assertEquals("3", ((android.widget.TextView) screen.findViewById(R.id.et_max_zoom)).getText().toString());
        ((android.widget.TextView) screen.findViewById(R.id.et_label)).setText("Test tiles");
        // Menu item 1 saves the layer; the screen finishes once the background work is done.
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(1);
        assertTrue(OfflineMapsTest.waitFor(screen::isFinishing));

        LayerDatabase.LayerRecord added = storedLayer(map, "Test tiles");
        // the archive's own bounds, not stretched to the point 0, 0
        assertEquals(-10, added.getBbox().getNorth(), 0.01);
        assertEquals(110, added.getBbox().getWest(), 0.01);
        resume(map);
        // After resume the map shows the new layer, read through MBTilesTCInfo, and draws its
        // magenta tiles.
        assertEquals(added.getId(), map.getMapView().getTiledMapLayer().getLastModified());
        assertTrue(map.getMapView().getTiledMapLayer() instanceof MBTilesTCInfo);
        assertTrue("zoom " + map.getMapView().getZoomLevel(), shows(map.getMapView(), p -> p == 0xFFFF00FF));
    }

    /** Whether the view, drawn as it is laid out, shows a colour of that kind in its middle (its tiles loaded). */
    static boolean shows(android.view.View v, java.util.function.IntPredicate color) throws InterruptedException {
        // The bitmap has the view's current size, so the view must already be laid out; each poll
        // redraws the view so tiles that arrive later are picked up.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        return OfflineMapsTest.waitFor(() -> {
            v.draw(new android.graphics.Canvas(b));
            return color.test(b.getPixel(v.getWidth() / 2, v.getHeight() / 2));
        });
    }

    /** Clicks the wizard's submit button (the last view of its page host) and lets its answer come in. */
    static void submit(Fragment wizard, java.util.function.BooleanSupplier until) throws InterruptedException {
        // The page host's last child is the submit button; until decides when the wizard's answer
        // has come in.
        android.view.ViewGroup root = (android.view.ViewGroup) wizard.requireView();
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertTrue(OfflineMapsTest.waitFor(until));
    }

    /** Job 4: a tile server URL typed in the online layer wizard is probed, named and stored; the map shows it. */
    @Test
    public void onlineTileLayerIsAdded() throws Exception {
        standin.StandInServer[] server = new standin.StandInServer[1];
        AustraliaMapsActivity map = MapScreenTest.openMap(server);
        com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity wizard = wizard(map, "Tiled online layer", com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity.class);
        app.caps.BaseInfoFragment<?> pages = pagesOf(wizard);
        ((android.widget.EditText) wizard.findViewById(R.id.etBaseUrl)).setText("https://tiles.example.org/topo/{z}/{x}/{y}.png");
        // Clearing first means the probe must be made by this submit; the test server logs an
        // https URL as a path starting with /https/ and then the host.
        server[0].requests.clear();
        submit(pages, () -> pages.getViewPager().getCurrentItem() == 1);
        assertTrue(server[0].requests.stream().anyMatch(r -> r.startsWith("/https/tiles.example.org/topo/")));

        ((android.widget.EditText) wizard.findViewById(R.id.new_layer_caption)).setText("Topo test");
        ((android.widget.EditText) wizard.findViewById(R.id.new_layer_cache_name)).setText("topotest" + System.nanoTime());
        // The cache name typed above ends in System.nanoTime(), so each run stores a different
        // cache name; this submit saves the layer and closes the wizard.
        submit(pages, wizard::isFinishing);

        LayerDatabase.LayerRecord added = storedLayer(map, "Topo test");
        server[0].requests.clear();
        resume(map);
        assertEquals(added.getId(), map.getMapView().getTiledMapLayer().getLastModified());
        // The map asks the server for tiles of its current zoom, and those requests go to the
        // typed URL's host.
        assertTrue(MapScreenTest.tileRequested(server[0], map.getMapView().getZoomLevel()));
        assertTrue(server[0].requests.stream().anyMatch(r -> r.startsWith("/https/tiles.example.org/topo/")));
    }

    /** The fragment of that class among the screen's fragments (once it is there). */
    static <T extends Fragment> T fragmentOf(androidx.fragment.app.FragmentActivity screen, Class<T> cls) throws InterruptedException {
        // Waits until a resumed fragment of that class is present and returns the first one found;
        // found only grows, so it can hold repeats, which does not matter since only the first is
        // used.
        List<T> found = new ArrayList<>();
        OfflineMapsTest.waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) if (cls.isInstance(f) && f.isResumed()) found.add(cls.cast(f));
            return !found.isEmpty();
        });
        assertTrue(cls.getSimpleName(), !found.isEmpty());
        return found.get(0);
    }

    /** Points the app's web service at a path of the stand-in that answers nothing (404), or back at the stand-in. */
    static void webService(standin.StandInServer server, String path) {
        // The base URL of the test server plus the path; an empty path points back at the server's
        // root.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
            .putString("pref_service_base_url", server.baseUrl() + path).commit();
    }

    /** The online layer wizard's "Layer suggestions" (a failed fetch says so) lists the web service's; one chosen sets up its URL and zoom range with the preview; finishing adds the layer that the map shows. */
    @Test
    public void onlineLayerSuggestionSetsUpTheWizard() throws Exception {
        standin.StandInServer[] server = new standin.StandInServer[1];
        AustraliaMapsActivity map = MapScreenTest.openMap(server);
        com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity wizard = wizard(map, "Tiled online layer", com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity.class);
        app.caps.BaseInfoFragment<?> pages = pagesOf(wizard);

        // With the service pointed at /none the suggestion fetch fails and the wizard reports it
        // with a toast.
        webService(server[0], "/none");
        org.robolectric.Shadows.shadowOf(wizard).clickMenuItem(1);
        assertTrue(OfflineMapsTest.waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null));
        webService(server[0], "");
        org.robolectric.Shadows.shadowOf(wizard).clickMenuItem(1);
        // Pointed back at the server, the second fetch lists its suggestions in the
        // ListActionDialog's list, "Relief" first.
        ListView rows = fragmentOf(wizard, app.ui.ListActionDialog.class).getDialog().findViewById(R.id.listView);
        assertEquals("Relief", rows.getAdapter().getItem(0));
        server[0].requests.clear();
        // Choosing the first suggestion fills in its tile URL, shows the preview map that fetches
        // from that host, and sets the zoom range to 2 to 14.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals("https://tiles.vendor.example/relief/{z}/{x}/{y}", ((android.widget.TextView) wizard.findViewById(R.id.etBaseUrl)).getText().toString());
        assertTrue(OfflineMapsTest.waitFor(() -> wizard.findViewById(R.id.mapViewRoot).getVisibility() == android.view.View.VISIBLE));
        assertTrue(server[0].requests.stream().anyMatch(r -> r.startsWith("/https/tiles.vendor.example/relief/")));
        com.miberen.mapapp.view.SegmentsSeekbar zoom = wizard.findViewById(R.id.sbZoomLevel);
        assertEquals(2, zoom.getValueLow());
        assertEquals(14, zoom.getValueHigh());

        submit(pages, () -> pages.getViewPager().getCurrentItem() == 1);
        // The second page starts with the caption taken from the suggestion's name.
        assertEquals("Relief", ((android.widget.TextView) wizard.findViewById(R.id.new_layer_caption)).getText().toString());
        ((android.widget.EditText) wizard.findViewById(R.id.new_layer_cache_name)).setText("relief" + System.nanoTime());
        submit(pages, wizard::isFinishing);
        LayerDatabase.LayerRecord added = storedLayer(map, "Relief");
        server[0].requests.clear();
        resume(map);
        assertEquals(added.getId(), map.getMapView().getTiledMapLayer().getLastModified());
        assertTrue(OfflineMapsTest.waitFor(() -> server[0].requests.stream().anyMatch(r -> r.startsWith("/https/tiles.vendor.example/relief/"))));
    }

    /** The WMS wizard's "suggest a service" (a failed fetch says so) lists the web service's WMS servers; one chosen puts its capabilities address into the wizard, which adds a layer of it that the map shows. */
    @Test
    public void wmsServerSuggestionSetsUpTheWizard() throws Exception {
        standin.StandInServer[] server = new standin.StandInServer[1];
        AustraliaMapsActivity map = MapScreenTest.openMap(server);
        com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2 wizard = wizard(map, "WMS layer", com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2.class);
        app.caps.BaseInfoFragment<?> pages = pagesOf(wizard);

        // The failed fetch is reported as a snackbar inside the suggestions dialog, which is then
        // dismissed so the second try opens a new one.
        webService(server[0], "/none");
        org.robolectric.Shadows.shadowOf(wizard).clickMenuItem(1);
        DialogFragment failed = fragmentOf(wizard, app.ui.WMSServerSuggestionsDialogFragment.class);
        assertTrue(OfflineMapsTest.waitFor(() -> failed.requireView().getRootView().findViewById(com.google.android.material.R.id.snackbar_text) != null));
        failed.dismiss();
        ShadowLooper.idleMainLooper();
        webService(server[0], "");
        org.robolectric.Shadows.shadowOf(wizard).clickMenuItem(1);
        DialogFragment suggestions = fragmentOf(wizard, app.ui.WMSServerSuggestionsDialogFragment.class);
        ListView rows = suggestions.requireView().findViewById(R.id.l_list);
        assertTrue(OfflineMapsTest.waitFor(() -> rows.getAdapter() != null));
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Relief and rivers", ((android.widget.TextView) row.findViewById(R.id.tv_title)).getText().toString());
        rows.performItemClick(row, 0, 0);
        // Clicking the first row shows its coordinate systems; "add server" puts its
        // GetCapabilities URL into the capabilities field.
        assertEquals("EPSG:4326, EPSG:3857", ((android.widget.TextView) suggestions.requireView().findViewById(R.id.tv_crs)).getText().toString());
        suggestions.requireView().findViewById(R.id.btn_add_server).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://wms.vendor.example/relief?SERVICE=WMS&REQUEST=GetCapabilities",
            ((android.widget.TextView) wizard.findViewById(R.id.etCaps)).getText().toString());

        // Steps page 0 to 1 to 2, checks the first layer in the list on page 2, then moves to page
        // 3 and finishes.
        submit(pages, () -> pages.getViewPager().getCurrentItem() == 1);
        submit(pages, () -> pages.getViewPager().getCurrentItem() == 2);
        ListView layers = (ListView) pages.getPageFragment(2).requireView();
        layers.setItemChecked(0, true);
        submit(pages, () -> pages.getViewPager().getCurrentItem() == 3);
        submit(pages, wizard::isFinishing);
        LayerDatabase.LayerRecord added = storedLayer(map, "Relief");
        server[0].requests.clear();
        resume(map);
        // A WMS layer can be stored as an overlay or as a base layer, so the map slot matching the
        // record is checked.
        TiledMapLayer shown = added.getOverlay() ? map.getMapView().getTiledOverlay() : map.getMapView().getTiledMapLayer();
        assertEquals(added.getId(), shown.getLastModified());
        assertTrue(OfflineMapsTest.waitFor(() -> server[0].requests.stream().anyMatch(r -> r.startsWith("/https/wms.vendor.example/relief") && r.contains("LAYERS=relief"))));
    }

    /** Whether a dialog with that title shows in the fragments of the manager or of their children. */
    static boolean dialogShown(androidx.fragment.app.FragmentManager fm, String title) {
        // Searches the manager's fragments for a DialogFragment with that "title" argument and
        // recurses into the child managers of fragments that are added.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && f.getArguments() != null && title.equals(f.getArguments().getString("title"))) return true;
            if (f.isAdded() && dialogShown(f.getChildFragmentManager(), title)) return true;
        }
        return false;
    }

    /** A tile URL that the server refuses: the online layer wizard shows the error and stays on its URL page. */
    @Test
    public void onlineTileLayerWizardStaysOnARefusedUrl() throws Exception {
        standin.StandInServer[] server = new standin.StandInServer[1];
        AustraliaMapsActivity map = MapScreenTest.openMap(server);
        com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity wizard = wizard(map, "Tiled online layer", com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity.class);
        app.caps.BaseInfoFragment<?> pages = pagesOf(wizard);
        ((android.widget.EditText) wizard.findViewById(R.id.etBaseUrl)).setText("https://tiles.example.org/none/{z}-{x}-{y}.png");
        // Waits for the error dialog that the refused URL brings up; afterwards the pager must
        // still be on page 0.
        submit(pages, () -> dialogShown(wizard.getSupportFragmentManager(), wizard.getString(R.string.error)));
        ShadowLooper.idleMainLooper();
        assertEquals(0, pages.getViewPager().getCurrentItem());
    }

    /** The stored layer with that label (the last one, should several have it). */
    static LayerDatabase.LayerRecord storedLayer(AustraliaMapsActivity map, String label) {
        // Scans all stored layers; when several have the label the last one wins, and none fails
        // the assertion.
        LayerDatabase.LayerRecord found = null;
        for (LayerDatabase.LayerRecord r : LayerDatabase.Companion.getInstance(map).queryLayerInfos(null, null, null))
            if (label.equals(r.getLabel())) found = r;
        assertNotNull(found);
        return found;
    }

    /** Chooses the map type in the "Add map" dialog; its assistant asks for a document, which is answered with the file. */
    static void pickInAddMap(AustraliaMapsActivity map, String type, java.io.File file) throws Exception {
        // The assistant asks for a document with ACTION_OPEN_DOCUMENT, and the answer hands it the
        // file's Uri as the chosen document.
        addMap(map, type);
        android.content.Intent pick = started(com.miberen.mapapp.wizard.AddMapAssistantActivity.class);
        org.robolectric.android.controller.ActivityController<com.miberen.mapapp.wizard.AddMapAssistantActivity> assistant =
            org.robolectric.Robolectric.buildActivity(com.miberen.mapapp.wizard.AddMapAssistantActivity.class, pick).setup();
        android.content.Intent doc = org.robolectric.Shadows.shadowOf(assistant.get()).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, doc.getAction());
        org.robolectric.Shadows.shadowOf(assistant.get()).receiveResult(doc, android.app.Activity.RESULT_OK,
            new android.content.Intent().setData(android.net.Uri.fromFile(file)));
    }

    /** The manage-layers menu's "compare maps" lays the layer (a user layer, listed there) over the base map; gives the comparison's map. */
    static ScreenTileMapView2 compareWith(ManageLayersListFragmentActivity manage, long id) throws Exception {
        // Opens the comparison, switches to the compare tab and waits for its list; the child
        // whose record has the id is expanded and clicked, and the map then shows it as the
        // overlay.
        org.robolectric.Shadows.shadowOf(manage).clickMenuItem(20);
        CompareMapsActivity cmp = org.robolectric.Robolectric.buildActivity(CompareMapsActivity.class, started(CompareMapsActivity.class)).setup().visible().get();
        cmp.findViewById(R.id.bt_select_compare_map).performClick();
        Fragment tabs = cmp.getSupportFragmentManager().findFragmentById(R.id.frag_select_maps);
        android.widget.ExpandableListView[] list = new android.widget.ExpandableListView[1];
        assertTrue(OfflineMapsTest.waitFor(() -> {
            for (Fragment f : tabs.getChildFragmentManager().getFragments())
                if (f instanceof LayerCompareFragment && f.isResumed() && f.getArguments().getInt("mode") == 1)
                    list[0] = f.requireView().findViewById(android.R.id.list);
            return list[0] != null && list[0].getExpandableListAdapter() != null;
        }));
        android.widget.ExpandableListAdapter adapter = list[0].getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (((LayerDatabase.LayerRecord) adapter.getChild(g, c)).getId() == id) {
                    list[0].expandGroup(g);
                    int flat = list[0].getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(g, c));
                    list[0].performItemClick(list[0].getAdapter().getView(flat, null, list[0]), flat, list[0].getItemIdAtPosition(flat));
                }
        ShadowLooper.idleMainLooper();
        assertEquals(id, cmp.mapView.getTiledOverlay().getLastModified());
        return cmp.mapView;
    }

    /** Job 5: a WMS is read from its capabilities (the stand-in's), a layer of it picked and stored; the map, resumed, shows it, drawn from GetMap images. */
    @Test
    public void wmsLayerIsAdded() throws Exception {
        standin.StandInServer[] server = new standin.StandInServer[1];
        AustraliaMapsActivity map = MapScreenTest.openMap(server);
        com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2 wizard = wizard(map, "WMS layer", com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2.class);
        app.caps.BaseInfoFragment<?> pages = pagesOf(wizard);
        ((android.widget.EditText) wizard.findViewById(R.id.etCaps)).setText("https://wms.example.org/wms?SERVICE=WMS&REQUEST=GetCapabilities");
        submit(pages, () -> pages.getViewPager().getCurrentItem() == 1);
        submit(pages, () -> pages.getViewPager().getCurrentItem() == 2);
        ListView layers = (ListView) pages.getPageFragment(2).requireView();
        // The WMS's second layer is "Rivers"; checking it makes the wizard add that layer.
        assertEquals("Rivers", layers.getAdapter().getItem(1));
        layers.setItemChecked(1, true);
        submit(pages, () -> pages.getViewPager().getCurrentItem() == 3);
        submit(pages, wizard::isFinishing);

        LayerDatabase.LayerRecord added = storedLayer(map, "Rivers");
        server[0].requests.clear();
        resume(map);
        TiledMapLayer shown = added.getOverlay() ? map.getMapView().getTiledOverlay() : map.getMapView().getTiledMapLayer();
        assertEquals(added.getId(), shown.getLastModified());
        // The map's tiles come from GetMap requests for the chosen layer's name.
        assertTrue(OfflineMapsTest.waitFor(() -> server[0].requests.stream().anyMatch(r -> r.contains("REQUEST=GetMap") && r.contains("LAYERS=rivers"))));
    }

    /** Job 6: a folder of z/x/y tiles, picked in the local tile folder screen (no menu of this version opens it), becomes a layer reading its tiles there, laid over a map (compare maps). */
    @Test
    public void localTileFolderBecomesALayer() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // The folder name ends in System.nanoTime(), which keeps it new on each run; the stored
        // layer takes the folder's name as its label.
        java.io.File folder = new java.io.File(map.getCacheDir(), "greentiles" + System.nanoTime());
        android.graphics.Bitmap tile = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
        tile.eraseColor(0xFF00FF00);
        // Writes a green 256 by 256 PNG at each z/x/y.png for zooms 0 to 2: 1 + 4 + 16 = 21 files.
        for (int z = 0; z <= 2; z++)
            for (int x = 0; x < (1 << z); x++)
                for (int y = 0; y < (1 << z); y++) {
                    java.io.File f = new java.io.File(folder, z + "/" + x + "/" + y + ".png");
                    f.getParentFile().mkdirs();
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                        tile.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
        AddLocalCacheLayerFragmentActivity screen = org.robolectric.Robolectric.buildActivity(AddLocalCacheLayerFragmentActivity.class,
            new android.content.Intent(map, AddLocalCacheLayerFragmentActivity.class)).setup().visible().get();
        screen.findViewById(R.id.btBrowse).performClick();
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(com.miberen.mapapp.util.FileBrowseActivity.ACTION_PICK_FOLDER, pick.getAction());
        org.robolectric.Shadows.shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK,
            new android.content.Intent().setData(android.net.Uri.fromFile(folder)));
        android.widget.TextView max = screen.findViewById(R.id.etMaxZoom);
        // The screen reads the folder in the background and fills in 2, the highest zoom folder,
        // as the maximum zoom.
        assertTrue(OfflineMapsTest.waitFor(() -> "2".contentEquals(max.getText())));
        screen.findViewById(R.id.btTest).performClick();
        ShadowLooper.idleMainLooper();
        // Menu item 1609 saves the layer after the test button's check; the screen then finishes.
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(1609);
        assertTrue(OfflineMapsTest.waitFor(screen::isFinishing));

        LayerDatabase.LayerRecord added = storedLayer(map, folder.getName());
        ScreenTileMapView2 shown = compareWith(addMap(map, null), added.getId());
        assertTrue(shown.getTiledOverlay() instanceof LocalCacheTileLayer);
        // buildTilePath(1, 3, 2) gives x 1, y 3 at zoom 2, so the overlay reads folder/2/1/3.png,
        // the same z/x/y layout that was written above.
        assertEquals(new java.io.File(folder, "2/1/3.png").getPath(), shown.getTiledOverlay().buildTilePath(1, 3, 2));
    }

    /** Job 7: a Mapsforge map file picked in the "Add map" dialog (pro version) is added as a layer, which the Layers drawer lists; chosen there, the map draws the tiles rendered from the file. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void mapsforgeFileBecomesALayer() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        setPro(true);
        java.io.File file = new java.io.File(map.getCacheDir(), "sea.map");
        // The file is a Mapsforge map generated by the test server's helper for bounds -80, -179
        // to 80, 179.
        java.nio.file.Files.write(file.toPath(), standin.StandInServer.mapsforgeMap(-80, -179, 80, 179));

        pickInAddMap(map, "Mapsforge map file", file);

        android.content.Intent add = started(AddLocalRenderedMapActivity.class);
        AddLocalRenderedMapActivity screen = org.robolectric.Robolectric.buildActivity(AddLocalRenderedMapActivity.class, add).setup().visible().get();
        android.widget.TextView minZoom = screen.findViewById(R.id.et_min_zoom);
        assertTrue(OfflineMapsTest.waitFor(() -> minZoom.getText().length() > 0));
        // The screen proposes its label from the file name: sea.map becomes "Sea (Mapsforge)".
        assertEquals("Sea (Mapsforge)", ((android.widget.TextView) screen.findViewById(R.id.et_label)).getText().toString());
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(1);
        assertTrue(OfflineMapsTest.waitFor(screen::isFinishing));

        LayerDatabase.LayerRecord added = storedLayer(map, "Sea (Mapsforge)");

        Fragment page = layersPage(map);
        clickRow(page, listOf(page), added);
        assertEquals(added.getId(), map.getMapView().getTiledMapLayer().getLastModified());
        // Chosen in the Layers drawer, the map renders the file through MapsforgeTileCacheInfo.
        assertTrue(map.getMapView().getTiledMapLayer() instanceof com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo);
        // the theme's sea colour (#B3DDFF) as the map's 16-bit tile buffer keeps it
        assertTrue(shows(map.getMapView(), p -> Math.abs(android.graphics.Color.red(p) - 0xB3) < 8
            && Math.abs(android.graphics.Color.green(p) - 0xDD) < 8 && android.graphics.Color.blue(p) > 0xF0));
    }

    /** Job 8: the "Add map" dialog's "Download Mapsforge maps" (pro version) opens the page of the web service's Mapsforge index; a .map link chosen there is downloaded and opens the screen that adds the map as a layer. */
    @Test
    public void mapsforgeMapIsDownloaded() throws Exception {
        standin.StandInServer[] server = new standin.StandInServer[1];
        AustraliaMapsActivity map = MapScreenTest.openMap(server);
        setPro(true);
        // Pro is set first, so the "Add map" button opens the browse screen instead of the
        // upgrade.
        addMap(map, "Download Mapsforge maps");
        BrowseMapsforgeMapsFragmentActivity browse = org.robolectric.Robolectric.buildActivity(BrowseMapsforgeMapsFragmentActivity.class,
            started(BrowseMapsforgeMapsFragmentActivity.class)).setup().visible().get();
        Fragment[] page = new Fragment[1];
        assertTrue(OfflineMapsTest.waitFor(() -> {
            for (Fragment f : browse.getSupportFragmentManager().getFragments()) if (f instanceof WebDownloadFragment && f.getView() != null) page[0] = f;
            return page[0] != null;
        }));
        // The browse screen's request to the web service carries ld=mf_idx, and the page then
        // loads the index URL it was given.
        assertTrue(server[0].requests.stream().anyMatch(r -> r.contains("ld=mf_idx")));
        android.webkit.WebView web = page[0].requireView().findViewById(R.id.webView);
        org.robolectric.shadows.ShadowWebView shadowWeb = org.robolectric.Shadows.shadowOf(web);
        assertEquals("https://tiles.vendor.example/mf_idx/", shadowWeb.getLastLoadedUrl());

        // the user follows a map link of the page: asked, the download starts
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "https://tiles.vendor.example/mf_idx/australia.map"));
        DialogFragment[] ask = new DialogFragment[1];
        assertTrue(OfflineMapsTest.waitFor(() -> {
            for (Fragment f : page[0].getParentFragmentManager().getFragments()) if (f instanceof app.ui.ConfirmDialog) ask[0] = (DialogFragment) f;
            return ask[0] != null;
        }));
        ((android.app.AlertDialog) ask[0].getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        android.content.Intent download;
        // Drains started services until the download service's intent comes up; other services are
        // skipped, and null means it was never started.
        do download = org.robolectric.Shadows.shadowOf(map.getApplication()).getNextStartedService();
        while (download != null && !download.getComponent().getClassName().equals(com.miberen.mapapp.download.ADownloadService.class.getName()));
        assertNotNull(download);
        // Robolectric does not run started services, so the service is built and its start command
        // run directly (flags 0, start id 1).
        org.robolectric.Robolectric.buildService(com.miberen.mapapp.download.ADownloadService.class, download).create().startCommand(0, 1);

        android.content.Intent add = started(AddLocalRenderedMapActivity.class);
        java.io.File file = new java.io.File(add.getStringExtra("fpath"));
        // The file is saved under the link's file name in the Mapsforge maps directory, and its
        // path reaches the add screen as the "fpath" extra.
        assertEquals(new java.io.File(BrowseMapsforgeMapsFragmentActivity.Companion.getMapsforgeDir(map), "australia.map"), file);
        // The saved bytes equal mapsforgeMap(-45, 110, -10, 155), the file the test server returns
        // for that link.
        assertTrue(java.util.Arrays.equals(standin.StandInServer.mapsforgeMap(-45, 110, -10, 155), java.nio.file.Files.readAllBytes(file.toPath())));
    }
}
