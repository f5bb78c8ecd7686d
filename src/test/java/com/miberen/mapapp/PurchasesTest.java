/*
 * Robolectric tests of the paid features: the premium map shop, the pro shop dialog, unlocking
 * owned layers, the waypoint limit's upgrade dialog, subscription management, module install, and
 * ads in the free and pro versions. The tests change shared state: the billing repository's owned
 * SKUs and the pro and paid flags in LayersTest and MeasureShapesTest. unpaid clears all of these
 * after each test, so every test starts unpaid. settle gives asynchronous work time to land where
 * no specific condition is awaited.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.bulkdownload.WaypointStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The premium map shop, from the map's menu: the store's products are listed; a purchase the user cancels leaves nothing owned. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * Runs the main looper's queued tasks 40 times, sleeping 25 ms of real time between runs,
     * about one second in all. It checks nothing, so a response slower than that would be missed.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    @Test
    public void shopListsTheStoresProductsAndACancelledPurchaseLeavesThemUnowned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // Menu item 2010 must start the shop, and it must be the first activity started.
        assertTrue(shadowOf(map).clickMenuItem(2010));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AustraliaPremiumMapsShopActivity.class.getName(), open.getComponent().getClassName());
        AustraliaPremiumMapsShopActivity shop = Robolectric.buildActivity(AustraliaPremiumMapsShopActivity.class, open).setup().visible().get();
        settle();

        RecyclerView list = shop.findViewById(android.R.id.list);
        assertNotNull(list.getAdapter());
        assertTrue(list.getAdapter().getItemCount() > 0);
        // Measuring and laying out at 1080×1920 makes the RecyclerView bind its rows. Without
        // that, findViewHolderForAdapterPosition would find no holder for position 0.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        StringBuilder texts = new StringBuilder();
        collect(first.itemView, texts);
        // The row's collected texts serve as the failure message, so a missing price text shows
        // what the row held instead.
        assertTrue(texts.toString(), texts.toString().contains(com.android.billingclient.api.BillingClient.ONE_TIME_PRICE));

        first.itemView.performClick();
        settle();
        // Clicking the row starts a purchase. After settling, the purchase handler must own no
        // SKU.
        assertTrue(((GoogleIabManager) AppUtils.INSTANCE.getPurchaseHandler(app)).getOwnedSkus().isEmpty());
    }

    /**
     * Appends each TextView's text in depth-first order, one per line, and descends into every
     * ViewGroup.
     */
    private static void collect(android.view.View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    @Test
    public void drawersUpgradeEntryShowsTheStoresProVersionProducts() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        android.widget.ListView drawer = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        // Drawer item 14 must add a ShopDialogFragment to the map. The last matching fragment is
        // kept.
        DrawerTest.click(drawer, 14);
        settle();
        ShopDialogFragment shop = null;
        for (androidx.fragment.app.Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShopDialogFragment) shop = (ShopDialogFragment) f;
        }
        assertNotNull(shop);
        RecyclerView list = shop.requireView().findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getItemCount() > 0);
        // the row shows the product with its price
        android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(row.findViewById(R.id.title_view).isShown());
        assertTrue(row.findViewById(R.id.status_view).isShown());
    }

    @org.junit.After
    public void unpaid() throws Exception {
        BillingRepository repo = BillingRepository.Companion.getInstance();
        if (repo != null) repo.getOwnedSkus().clear();
        LayersTest.setPro(false);
        MeasureShapesTest.setPaid(false);
    }

    /** Job 1: a premium layer the store reports as bought (set by the test) is unlocked in the drawer's layers and switches the map. */
    @Test
    public void boughtPremiumLayerIsUnlockedInTheLayersDrawer() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // The configuration maps each SKU to a layer class name. The SKU is marked owned directly
        // in the repository before the layers page opens.
        java.util.Map<String, String> bySku = ProUpgradeManager.CONFIG.layerClassNamesBySku();
        String sku = "auspl_wat_otf";
        BillingRepository.Companion.getInstance().getOwnedSkus().add(sku);

        androidx.fragment.app.Fragment page = LayersTest.layersPage(map);
        ellero.OwnedLayersAdapter adapter = (ellero.OwnedLayersAdapter) LayersTest.listOf(page);
        app.bulkdownload.LayerDatabase.LayerRecord premium = null;
        for (app.bulkdownload.LayerDatabase.LayerRecord layer : LayersTest.layersOf(adapter)) {
            // The premium layer is the record whose class name is the one the SKU maps to.
            if (bySku.get(sku).equals(layer.getClassName())) premium = layer;
        }
        assertNotNull(premium);
        assertTrue(adapter.isLayerOwned(premium));
        LayersTest.clickRow(page, adapter, premium);
        // Clicking the owned layer makes the map's tiled layer report the record's id from
        // getLastModified, and no dialog appears.
        assertEquals(premium.getId(), map.getMapView().getTiledMapLayer().getLastModified());
        assertEquals(null, WaypointsTest.dialogOf(map));
    }

    /** Job 2: the go-pro link (https://mapvendor.example/gopro) starts the app and the map offers the pro version's products. */
    @Test
    public void goProLinkOpensTheShop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp();
        Device.outsideHosts();
        // The licence is marked accepted before the start screen is built.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://mapvendor.example/gopro"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        java.util.List<android.content.pm.ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(link, 0);
        // The link must resolve first to the start activity, which is then built with the link as
        // its intent.
        assertEquals(MapAppStartActivity2.class.getName(), handlers.get(0).activityInfo.name);
        Robolectric.buildActivity(MapAppStartActivity2.class, link.setClass(app, MapAppStartActivity2.class)).setup();
        Intent next = StartTest.nextStarted();
        // The start screen passes the link on to the map as the dl_go_pro extra "gopro".
        assertEquals("gopro", next.getStringExtra("dl_go_pro"));
        AustraliaMapsActivity map = Robolectric.buildActivity(AustraliaMapsActivity.class, next).setup().visible().get();
        settle();
        assertTrue(WaypointsTest.dialogOf(map) instanceof ShopDialogFragment);
    }

    /** Job 2: the free version's ten-waypoint limit asks for the upgrade; its button opens the shop of the pro version. */
    @Test
    public void tenWaypointLimitDialogOpensTheShop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        WaypointStore store = WaypointStore.Companion.getOrCreate(app);
        // Saves waypoints until the store holds 10. With 3 already stored, it adds wp3 to wp9 at
        // longitudes 140.3 to 140.9.
        for (long n = store.countAll(); n < 10; n++) {
            store.saveWaypoint(new geo.Waypoint("wp" + n, -30, 140 + n / 10.0, System.currentTimeMillis()));
        }
        com.miberen.mapapp.lists.WaypointListActivity list = WaypointsTest.openWaypointList(map);
        // Options item 100 must start the add-from-coordinates screen.
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(100));
        AddWaypointFromCoordinatesActivity add = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().visible().get();
        ((android.widget.EditText) add.findViewById(R.id.et_lat)).setText("-33.86");
        ((android.widget.EditText) add.findViewById(R.id.et_lon)).setText("151.21");
        add.findViewById(R.id.parse_button).performClick();
        // The second parse click, made once the first has left the button selected, is the one
        // that brings up the upgrade dialog.
        assertTrue(WaypointsTest.await(() -> add.findViewById(R.id.parse_button).isSelected()));
        add.findViewById(R.id.parse_button).performClick();
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment upgrade = WaypointsTest.dialogOf(add);
        assertTrue(upgrade instanceof UpgradeDialogFragment);
        ((android.app.AlertDialog) upgrade.getDialog()).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
        settle();
        ShopDialogFragment shop = null;
        for (androidx.fragment.app.Fragment f : add.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShopDialogFragment) shop = (ShopDialogFragment) f;
        }
        assertNotNull(shop);
        assertTrue(((RecyclerView) shop.requireView().findViewById(android.R.id.list)).getAdapter().getItemCount() > 0);
        // The count stays at 10, so the waypoint entered while at the limit was not saved.
        assertEquals(10, store.countAll());
    }

    /** Job 3: the settings' "Subscription" entry opens the subscription management; with nothing bought it says it is unavailable. */
    @Test
    public void subscriptionEntryWithoutASubscriptionSaysUnavailable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // Drawer item 12 starts the settings, whose main preference fragment has the tag
        // pref_frag.
        DrawerTest.click(map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList), 12);
        Intent settings = shadowOf(app).getNextStartedActivity();
        androidx.fragment.app.FragmentActivity screen =
                Robolectric.buildActivity(com.miberen.mapapp.prefs.V11OptionsActivity.class, settings).setup().get();
        androidx.preference.PreferenceFragmentCompat main =
                (androidx.preference.PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentByTag("pref_frag");
        main.findPreference("prefs_subscription").performClick();
        Intent manage = shadowOf(app).getNextStartedActivity();
        assertEquals(ManageCurrentSubscriptionActivity.class.getName(), manage.getComponent().getClassName());
        ManageCurrentSubscriptionActivity sub = Robolectric.buildActivity(ManageCurrentSubscriptionActivity.class, manage).setup().get();
        // With nothing bought, the subscription screen finishes during setup, starts no other
        // activity and toasts the unavailable message.
        assertTrue(sub.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.manage_subscription_unavailable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Job 5: a map type of the GDAL module (OziExplorer, pro version) asks to install the module; without Play the install fails with its message. */
    @Test
    public void moduleMapTypeStartsTheModuleInstall() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // The pro flag is set before the OziExplorer import is chosen from the add-map list.
        LayersTest.setPro(true);
        ManageLayersListFragmentActivity manage = LayersTest.addMap(map, RuntimeEnvironment.getApplication().getString(R.string.menu_import_ozi));
        app.dynamicmodule.ModuleInstallDialog install = null;
        for (androidx.fragment.app.Fragment f : manage.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.dynamicmodule.ModuleInstallDialog) install = (app.dynamicmodule.ModuleInstallDialog) f;
        }
        assertNotNull(install);
        settle();
        TextView status = install.requireView().findViewById(resources.ViewIds.details);
        System.out.println("module install: " + ((TextView) install.requireView().findViewById(resources.ViewIds.title)).getText() + " / " + status.getText());
        // After settling, the install dialog's detail text must not be empty. The title and status
        // are printed first.
        assertTrue(status.getText().length() > 0);
    }

    /** Job 4: the free version's map asks for ad consent (the UMP stand-in reports it not required) and then shows the banner of the app's ad unit below the map (the ads stand-in's placeholder), which takes its height from the map. The lists show theirs; the pro version gets no ads. */
    @Test
    public void freeMapRequestsItsBannerAfterConsent() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        settle();
        // The free map uses the app's own ad session and shows the banner as the first child of
        // the ad place.
        assertTrue(map.adController() instanceof AustraliaMapAppSpecifics.AustraliaMapSession);
        android.widget.LinearLayout place = map.findViewById(R.id.ad_place);
        assertEquals(android.view.View.VISIBLE, place.getVisibility());
        com.google.android.gms.ads.AdView banner = (com.google.android.gms.ads.AdView) place.getChildAt(0);
        assertEquals(map.getString(R.string.ad_unit_banner), banner.getAdUnitId());
        assertTrue(banner.isShown());
        View mapView = map.findViewById(R.id.map_container);
        assertTrue(banner.getHeight() > 0);
        // The ad place's top must equal the map container's bottom, so the banner sits directly
        // below the map.
        assertEquals(place.getTop(), mapView.getBottom());
        // the lists of the free version have their banner too
        DrawerTest.click(map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList), 3);
        TrackListFragmentActivity list = Robolectric.buildActivity(TrackListFragmentActivity.class,
                TracksTest.started(TrackListFragmentActivity.class)).setup().visible().get();
        android.widget.LinearLayout listPlace = list.findViewById(ResourceIds.resIdd);
        assertTrue(listPlace.getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        // Marking the app paid and opening a new map must give no ad controller and an ad place
        // that is empty and gone.
        MeasureShapesTest.setPaid(true);
        AustraliaMapsActivity pro = MapScreenTest.openMap(new standin.StandInServer[1]);
        settle();
        assertEquals(null, pro.adController());
        android.widget.LinearLayout proPlace = pro.findViewById(R.id.ad_place);
        assertEquals(0, proPlace.getChildCount());
        assertEquals(android.view.View.GONE, proPlace.getVisibility());
    }

    /** Job 1: a premium layer not bought asks for the purchase; its button opens the premium map shop, where a purchase the user cancels leaves the layer locked. */
    @Test
    public void lockedPremiumLayerLeadsToTheShopAndStaysLocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        androidx.fragment.app.Fragment page = LayersTest.layersPage(map);
        ellero.OwnedLayersAdapter adapter = (ellero.OwnedLayersAdapter) LayersTest.listOf(page);
        app.bulkdownload.LayerDatabase.LayerRecord premium = null;
        for (app.bulkdownload.LayerDatabase.LayerRecord layer : LayersTest.layersOf(adapter)) {
            // Takes the last layer whose class name belongs to any configured SKU.
            if (ProUpgradeManager.CONFIG.layerClassNamesBySku().containsValue(layer.getClassName())) premium = layer;
        }
        LayersTest.clickRow(page, adapter, premium);
        androidx.fragment.app.DialogFragment ask = WaypointsTest.dialogOf(map);
        // The dialog asking for the purchase carries action 34534 in its arguments.
        assertEquals(34534, ask.requireArguments().getInt("action"));
        ((android.app.AlertDialog) ask.getDialog()).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AustraliaPremiumMapsShopActivity.class.getName(), open.getComponent().getClassName());
        AustraliaPremiumMapsShopActivity shop = Robolectric.buildActivity(AustraliaPremiumMapsShopActivity.class, open).setup().visible().get();
        settle();
        RecyclerView list = shop.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        // Clicking the first product and settling leaves the layer unowned.
        assertTrue(!adapter.isLayerOwned(premium));
    }
}
