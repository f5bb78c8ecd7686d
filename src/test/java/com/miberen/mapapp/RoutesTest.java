/*
 * Drives the app's route features end to end under Robolectric. A GPS fix is simulated, a stored
 * waypoint is opened on the map, tapped and routed to through the server returned by
 * Device.outsideHosts(), and the route is then saved, listed, exported, edited and navigated. The
 * helpers build on each other in a fixed order: planRoute sets the static map, mapScreen, here and
 * server; planAndSave adds the save; routeList adds the list screen held in screen. Tests read
 * those statics only after calling a helper, and noRoutes empties the route store first, so a save
 * leaves exactly one route. Background work advances by idling the main looper, either for a fixed
 * time or through await until a condition holds.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.bulkdownload.RouteDatabase;
import app.navigation.NavigationState;
import app.bulkdownload.WaypointStore;
import geo.RouteInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Routes: planned from the point sheet through the routing mediator (the stand-in), saved, listed, shown, navigated. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /**
     * The map activity set by planRoute. The show-on-map test replaces it with a newly built map,
     * and later lookups in that test go through the new one.
     */
    static AustraliaMapsActivity map;
    /**
     * Controller of the map built in planRoute, kept so the edit test can deliver an intent to
     * that same activity through newIntent instead of building another map.
     */
    static org.robolectric.android.controller.ActivityController<AustraliaMapsActivity> mapScreen;
    /**
     * The simulated fix at -33.8700, 151.2000 from planRoute; tests compare route start points and
     * navigation progress against it.
     */
    static Location here;
    /**
     * One-element holder for the server obtained in planRoute; the first test inspects the
     * requests it recorded.
     */
    static standin.StandInServer[] server = new standin.StandInServer[1];

    /** Routing is a pro feature: the user has bought it (set by code in the tests only). */
    static void bought() {
        // Sets purchased flags on the downloader created from the app's settings specifics, and
        // the cast requires that downloader to be a GoogleIabManager. planRoute calls this after
        // the map screen is set up and before the waypoint is tapped.
        Application app = RuntimeEnvironment.getApplication();
        ((GoogleIabManager) MapSettings.getSpecifics(app).createDownloader(app)).setPurchasedFlags(32768 | 256);
    }

    /** Runs the main looper until the condition holds. */
    static void await(java.util.function.BooleanSupplier done) throws Exception {
        // The condition gets at most 400 rounds of idling the main looper plus a 25 ms sleep,
        // about 10 s of sleeping in all. It is checked before each round, so a condition that
        // already holds returns at once.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // A final check, so a timeout fails here rather than at a later and less telling
        // assertion.
        assertTrue(done.getAsBoolean());
    }

    /**
     * With the GPS at a fix, shows a stored waypoint on the map (as the waypoint list does), taps it and presses its
     * sheet's "Route": the route setup plans a route from the fix to the waypoint; returns the waypoint.
     */
    static geo.Waypoint planRoute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp();
        // Device setup runs first, and the server from outsideHosts is kept in server[0] for the
        // request check in the first test.
        server[0] = Device.outsideHosts();
        // commit rather than apply writes lic.accepted synchronously, before any activity reads
        // it.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit();
        // Both location permissions are granted and the GPS provider is enabled before the fix is
        // simulated through that provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.8700);
        here.setLongitude(151.2000);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        geo.Waypoint opera = new geo.Waypoint("Opera House", -33.8568, 151.2153, System.currentTimeMillis());
        // The waypoint is stored before the map starts, because the map's intent lists it by this
        // id.
        long wpId = WaypointStore.Companion.getOrCreate(app).saveWaypoint(opera);

        // Starts from the package's launch intent. Robolectric records activities started from it
        // without creating them, so StartTest.nextStarted yields the recorded intent, and extras
        // are added that ask the map to show the waypoint ids, here only wpId.
        Robolectric.buildActivity(MapAppStartActivity2.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent next = StartTest.nextStarted()
            .putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids").putExtra("wps_ids", new long[] {wpId});
        // setup().visible() attaches the map to a window, which gives the view the size that
        // drawing and touch handling use.
        mapScreen = Robolectric.buildActivity(AustraliaMapsActivity.class, next).setup().visible();
        map = mapScreen.get();
        bought();
        ScreenTileMapView2 view = map.getMapView();
        // Advances the looper by a second of scheduled time so queued map work runs before
        // drawing.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Draws the view once into an offscreen bitmap of its own size. createBitmap throws if the
        // view's width or height is zero, so this needs the layout from visible().
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The second PointF2 receives the waypoint's pixel position.
        geo.PointF2 at = view.toPixel(opera, new geo.PointF2(0f, 0f));
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same spot make a tap, placed 5 px above the
        // waypoint's projected pixel.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.xValue(), at.yValue() - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.xValue(), at.yValue() - 5, 0));
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The Route button belongs to the sheet that the tap opened.
        map.findViewById(R.id.bt_route).performClick();
        ShadowLooper.idleMainLooper();
        // Planning counts as done once the distance text is shown and not empty.
        await(() -> {
            TextView distance = map.findViewById(R.id.tv_distance);
            return distance != null && distance.isShown() && distance.getText().length() > 0;
        });
        return opera;
    }

    /** Plans the route and saves it from the route setup's menu; returns the saved route. */
    static RouteInfo planAndSave() throws Exception {
        planRoute();
        map.findViewById(R.id.bt_overflow).performClick();
        // Runs item id 1 of the most recent popup menu, which is the one the overflow button just
        // opened.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0); // Save route
        // With all four filters null the query returns every stored route. noRoutes cleared the
        // store, so the single route is the one just saved.
        List<RouteInfo> routes = RouteDatabase.Companion.getOrCreate(map).queryRoutes(null, null, null, null);
        assertEquals(1, routes.size());
        return routes.get(0);
    }

    /** Each test starts without routes: the route store's holder outlives a test in this JVM. */
    @org.junit.Before
    public void noRoutes() {
        // getValue returns the holder's current instance without creating one; null means no test
        // has opened the store yet, so there is nothing to clear.
        RouteDatabase db = RouteDatabase.Companion.getValue();
        if (db == null) return;
        // Deletes the routes one id at a time, each in its own one-element array.
        for (RouteInfo r : db.queryRoutes(null, null, null, null)) db.deleteRoutes(new long[] {r.getId()});
    }

    @Test
    public void pointSheetPlansARouteThroughTheMediatorAndSavesIt() throws Exception {
        RouteInfo route = planAndSave();
        // Passes if any recorded request path starts with /hidden/ and carries a profile
        // parameter.
        assertTrue(server[0].requests.stream().anyMatch(r -> r.startsWith("/hidden/") && r.contains("&profile=")));
        // from the fix to the waypoint, in steps of about 50 m
        float[] straight = new float[1];
        // straight[0] receives the distance in metres between the fix and the waypoint, and the
        // saved route length may differ from it by at most 20 m.
        Location.distanceBetween(here.getLatitude(), here.getLongitude(), -33.8568, 151.2153, straight);
        assertEquals(straight[0], route.getDistance(), 20);
        RouteDatabase db = RouteDatabase.Companion.getOrCreate(map);
        // Two route points: the fix and the waypoint.
        assertEquals(2, db.getRoutePoints(route.getId()).size());
        // 41 points make 40 steps, so a route of about 2037 m gives steps of about 51 m.
        assertEquals(41, db.getContourPoints(route.getId()).size()); // the path
        // The second instruction, at index 1, ends the route.
        assertEquals("Arrive", db.getInstructions(route.getId()).get(1).getText());
    }

    /**
     * The route list screen built by routeList; the actionModeItem calls in later tests act on it.
     */
    static P2PRouteListFragmentActivity screen;

    /** Plans and saves the route, then opens the drawer's Routes: the list, once loaded. */
    static ListView routeList() throws Exception {
        planAndSave();
        // Drawer entry 2 is the Routes entry, clicked through DrawerTest.click.
        ListView drawer = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(drawer, 2);
        // Robolectric does not create activities from startActivity, so the list screen is built
        // from the intent that TracksTest.started returns for its class.
        screen = Robolectric.buildActivity(P2PRouteListFragmentActivity.class,
            TracksTest.started(P2PRouteListFragmentActivity.class)).setup().visible().get();
        // The list fragment must be the first fragment of the screen, or this cast fails.
        RouteListFragment list = (RouteListFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // Rows load asynchronously, so the test waits until the adapter exists and has at least
        // one row.
        await(() -> list.listView.getAdapter() != null && list.listView.getAdapter().getCount() > 0);
        return list.listView;
    }

    @Test
    public void drawersRoutesEntryListsTheSavedRoute() throws Exception {
        ListView rows = routeList();
        assertEquals(1, rows.getAdapter().getCount());
        // With a null convertView the adapter inflates a new row to read.
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        // named from the start (the stand-in geocoder's name for the fix) to the waypoint
        assertEquals("Sydney – Opera House", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The length is shown in kilometres with two decimals, so about 2037 m reads 2.04 km.
        assertEquals("2.04 km", ((TextView) row.findViewById(R.id.tv_length)).getText().toString());
    }

    @Test
    public void exportedGpxOfTheListedRouteImportsBackAsARoute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ListView rows = routeList();
        // Clicking row 0 with its item id selects the route and opens the action mode whose items
        // actionModeItem triggers.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        TracksTest.actionModeItem(screen, 11); // Export…
        // The loop keeps the last ItemPickerFragment found. If none is added, picker stays null
        // and the click below throws.
        app.ui.ItemPickerFragment picker = null;
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.ui.ItemPickerFragment) picker = (app.ui.ItemPickerFragment) f;
        }
        picker.requireView().findViewById(ResourceIds.btShare).performClick(); // GPX, the first format
        java.io.File dir = AppUtils.INSTANCE.getRoutesDir(app);
        // An array of arrays lets the lambda assign the listing. listFiles returns null while the
        // directory is missing, so await keeps polling until exactly one .gpx file exists.
        java.io.File[][] gpx = {{}};
        await(() -> (gpx[0] = dir.listFiles((d, n) -> n.endsWith(".gpx"))) != null && gpx[0].length == 1);

        // no screen imports a route: the route store's import reads the file back
        RouteDatabase db = RouteDatabase.Companion.getOrCreate(app);
        // Imports the file under the name Back with the last two arguments null; the returned
        // array holds the ids of the routes it created.
        long[] ids = db.importRoute(app, FileExportUtils.ExportFormat.GPX, android.net.Uri.fromFile(gpx[0][0]), "Back", null, null);
        assertEquals(1, ids.length);
        List<geo.GeoPoint> points = db.getRoutePoints(ids[0]);
        // The last point is at the waypoint and the first at the fix, so the order of the points
        // survives export and import.
        assertEquals(-33.8568, points.get(points.size() - 1).getLatitude(), 1e-4);
        assertEquals(here.getLatitude(), points.get(0).getLatitude(), 1e-4);
    }

    @Test
    public void detailsOfTheListedRouteShowItsLengthAndInstructions() throws Exception {
        ListView rows = routeList();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        // Item 14 opens the details screen, which the next line builds from its recorded intent.
        TracksTest.actionModeItem(screen, 14); // Details
        P2PRouteDetailsFragmentActivity details = Robolectric.buildActivity(P2PRouteDetailsFragmentActivity.class,
            TracksTest.started(P2PRouteDetailsFragmentActivity.class)).setup().visible().get();
        // The distance field fills after the route loads, so the test waits for it before reading
        // any field.
        await(() -> ((TextView) details.findViewById(R.id.tv_dist)).getText().length() > 0);
        assertEquals("Sydney – Opera House", ((TextView) details.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("2.04 km", ((TextView) details.findViewById(R.id.tv_dist)).getText().toString());
        // a planned route has no description: its row goes, the map and the values stay on the screen
        assertTrue(details.findViewById(R.id.tv_dist).isShown() && details.findViewById(R.id.map_container).isShown());
        // The instruction count fills separately. Its 2 matches the two instructions, the second
        // of which is Arrive.
        await(() -> ((TextView) details.findViewById(R.id.tv_route_instructions_count)).getText().length() > 0);
        assertEquals("2", ((TextView) details.findViewById(R.id.tv_route_instructions_count)).getText().toString());
    }

    /** The instruction texts of the instructions list under root, once laid out. */
    static List<String> instructionsIn(android.view.View root) throws Exception {
        // The instructions are in a RecyclerView with id android.R.id.list. Only rows it has laid
        // out are children, so only those texts are read.
        androidx.recyclerview.widget.RecyclerView list = root.findViewById(android.R.id.list);
        await(() -> list.getChildCount() > 0);
        List<String> texts = new java.util.ArrayList<>();
        // Collects each laid-out row's tvName text in child order.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        return texts;
    }

    @Test
    public void instructionsOfTheListedRouteAreListed() throws Exception {
        ListView rows = routeList();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        // Item 17 opens the instructions screen, built next from its recorded intent.
        TracksTest.actionModeItem(screen, 17); // Instructions
        RouteInstructionsListFragmentActivity shown = Robolectric.buildActivity(RouteInstructionsListFragmentActivity.class,
            TracksTest.started(RouteInstructionsListFragmentActivity.class)).setup().visible().get();
        assertEquals("Arrive", instructionsIn(shown.getWindow().getDecorView()).get(1));
        assertEquals("2.04 km", ((TextView) shown.findViewById(R.id.tvDistance)).getText().toString());
    }

    /** On a first start (the map never left), the route setup's instructions show the saved route's on their map. */
    @Test
    public void routeSetupShowsTheInstructionsOnceTheRouteIsSaved() throws Exception {
        // The route is planned but not yet saved.
        planRoute();
        android.view.View expander = map.findViewById(R.id.expandable_instructions).findViewById(R.id.titleContainer);
        expander.performClick(); // not saved yet: nothing to read them from
        ShadowLooper.idleMainLooper();
        // The first expander click adds no fragment tagged frag_instr.
        assertEquals(null, map.getSupportFragmentManager().findFragmentByTag("frag_instr"));
        map.findViewById(R.id.bt_overflow).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0); // Save route
        // After the save, the same expander click shows the instructions inside
        // frag_container_instructions, read through instructionsIn.
        expander.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Arrive", instructionsIn(map.findViewById(R.id.frag_container_instructions)).get(1));
    }

    @Test
    public void startedRouteIsNavigatedWithTheFedLocationsAndStoppedFromTheActionBar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        geo.Waypoint opera = planRoute();
        // Start is clicked only once it is enabled, after planning finishes.
        await(() -> map.findViewById(R.id.bt_start).isEnabled());
        map.findViewById(R.id.bt_start).performClick(); // Start
        TrackingService.TrackingBinder service = map.getTrackingService();
        // Start sets bit 2048 of the tracking service's state, and stopping clears it; the test
        // waits for the bit.
        await(() -> (service.getState() & 2048) != 0);
        ShadowLooper.idleMainLooper();
        // the navigation warning
        android.app.AlertDialog warning = (android.app.AlertDialog) WaypointsTest.dialogOf(map).getDialog();
        assertEquals(map.getString(R.string.nav_warning_title), shadowOf(warning).getTitle().toString());
        warning.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // walk three quarters of the way to the waypoint, a location every 25 m: the route is followed
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Fix i lies i/80 of the way from the start to the waypoint in both latitude and
        // longitude. i stops at 60, so the last fix is at 60/80, three quarters of the way, and
        // each step is about 2037 / 80 ≈ 25 m.
        for (int i = 0; i <= 60; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(here.getLatitude() + (opera.getLatitude() - here.getLatitude()) * i / 80);
            l.setLongitude(here.getLongitude() + (opera.getLongitude() - here.getLongitude()) * i / 80);
            // The 5 m accuracy and the elapsed time set next describe each fix as precise and one
            // second after the previous one, starting at 10 s.
            l.setAccuracy(5f);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos((10L + i) * 1_000_000_000L);
            shadowOf(lm).simulateLocation(l);
            // Idles after each fix so the service handles it before the next one arrives.
            ShadowLooper.idleMainLooper();
        }
        await(() -> service.getNavigationUpdate() != null);
        // A quarter of 2037 m is about 509 m, inside the 60 m tolerance around 500.
        assertEquals(500, service.getNavigationUpdate().getRemainingDistance(), 60); // a quarter of 2037 m left
        assertEquals(NavigationState.OnRoute, service.getNavigationUpdate().getState()); // walked on the path
        // the navigation support above the map shows it
        android.view.ViewGroup sups = (android.view.ViewGroup) map.getSupportFragmentManager().findFragmentByTag("frag_nav_sups_on_map").requireView();
        List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < sups.getChildCount(); i++) shown.add(((TextView) sups.getChildAt(i)).getText().toString());
        assertTrue(shown.toString(), shown.contains(NavigationState.OnRoute.getDisplayText(map)));

        shadowOf(map).clickMenuItem(160915); // stop navigation
        // The state bit is clear as soon as the menu click returns, but the fragment is removed
        // only after the looper is idled.
        assertEquals(0, service.getState() & 2048);
        ShadowLooper.idleMainLooper();
        assertEquals(null, map.getSupportFragmentManager().findFragmentByTag("frag_nav_sups_on_map"));
    }

    @Test
    public void routePointsReversedFromTheListAreSavedOnExit() throws Exception {
        ListView rows = routeList();
        // The id of row 0 is kept so its stored points can be read after the editor closes.
        long id = rows.getAdapter().getItemId(0);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, id);
        ShadowLooper.idleMainLooper();
        TracksTest.actionModeItem(screen, 5); // Edit… / route points
        P2PRoutePointListActivity points = Robolectric.buildActivity(P2PRoutePointListActivity.class,
            TracksTest.started(P2PRoutePointListActivity.class)).setup().visible().get();
        // The point list shows the route's two points.
        assertEquals(2, ((ListView) points.findViewById(android.R.id.list)).getAdapter().getCount());
        // Reverse, undo and redo leave the points reversed, so after the save the waypoint is
        // stored first and the fix second.
        shadowOf(points).clickMenuItem(4); // reverse
        shadowOf(points).clickMenuItem(2); // undo
        shadowOf(points).clickMenuItem(3); // redo
        shadowOf(points).clickMenuItem(1609); // save and leave
        // Saving and leaving finishes the point list activity.
        assertTrue(points.isFinishing());
        List<geo.GeoPoint> stored = RouteDatabase.Companion.getOrCreate(points).getRoutePoints(id);
        assertEquals(-33.8568, stored.get(0).getLatitude(), 1e-6);
        assertEquals(here.getLatitude(), stored.get(1).getLatitude(), 1e-6);
    }

    @Test
    public void routeShownOnTheMapOpensItsStyleSettingsWhoseChangesTheSheetPreviewsAndIsRenamed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ListView rows = routeList();
        long id = rows.getAdapter().getItemId(0);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, id);
        ShadowLooper.idleMainLooper();
        // Item 1 shows the route on the map. The static map is replaced by a new map built from
        // the recorded intent, and later lines use the new map.
        TracksTest.actionModeItem(screen, 1); // show on the map
        map = Robolectric.buildActivity(AustraliaMapsActivity.class, TracksTest.started(AustraliaMapsActivity.class)).setup().visible().get();
        // One-element array so the await lambda can record the sheet it finds.
        Fragment[] sheet = {null};
        // Waits for a RouteDetailsFragment that has a view and whose name field is no longer
        // empty.
        await(() -> {
            for (Fragment f : map.getSupportFragmentManager().getFragments()) {
                if (f instanceof app.bottomsheet.RouteDetailsFragment && f.getView() != null) sheet[0] = f;
            }
            return sheet[0] != null && ((TextView) sheet[0].requireView().findViewById(ResourceIds.tvName)).getText().length() > 0;
        });
        assertEquals("Sydney – Opera House", ((TextView) sheet[0].requireView().findViewById(ResourceIds.tvName)).getText().toString());
        // The route overlay draws this route id and no other.
        assertEquals(java.util.Collections.singletonList(id), map.getOverlayManager().getRouteOverlay().getRouteIds()); // drawn
        // The bounding box spans both route ends, the waypoint and the fix, and must be inside the
        // visible map.
        TracksTest.assertInView(map, new geo.BoundingBox(-33.8568, 151.2153, -33.8700, 151.2000));
        sheet[0].requireView().findViewById(ResourceIds.btMore).performClick();
        // Item 8 of the sheet's menu opens the route style settings, built next from their
        // recorded intent.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(8, 0); // route style
        com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity style = Robolectric.buildActivity(
            com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity.class,
            TracksTest.started(com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity.class)).setup().visible().get();
        assertNotNull(style.findViewById(ResourceIds.routeStylePrefsFragment));
        // a colour set in the settings shows at once in the sheet's legend
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_route_style_color", 0xff00ff00).commit();
        assertEquals(0xff00ff00, ((com.miberen.mapapp.ui.MapLegendView) sheet[0].requireView().findViewById(ResourceIds.mapLegendView)).getLineColor());

        // the sheet's edit renames the route
        sheet[0].requireView().findViewById(ResourceIds.btEdit).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) WaypointsTest.dialogOf(map).getDialog();
        ((android.widget.EditText) dialog.findViewById(ResourceIds.etName)).setText("Harbour walk");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Harbour walk", RouteDatabase.Companion.getOrCreate(map).getRoute(id).getName());
    }

    @Test
    public void routeEditedOnTheMapGetsThePointPressedThereAndIsSaved() throws Exception {
        ListView rows = routeList();
        long id = rows.getAdapter().getItemId(0);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, id);
        ShadowLooper.idleMainLooper();
        TracksTest.actionModeItem(screen, 4); // Edit… / edit route
        // newIntent delivers the intent to the map still held by mapScreen from planRoute, so map
        // refers to that same activity.
        mapScreen.newIntent(TracksTest.started(AustraliaMapsActivity.class));
        // Overlay 9 is cast to RouteOverlay; it holds the points being edited.
        RouteOverlay edit = (RouteOverlay) map.getOverlayManager().getOverlay(9);
        assertEquals(2, edit.getPoints().size()); // the route's points, to edit
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS); // the map laid out under the editor's bar
        // pressed is computed from pixel 100, 100 before the long press at the same pixel, so it
        // is the point the press should add. The new point is appended at index 2, after both
        // route points.
        geo.GeoPoint pressed = new geo.GeoPoint(0.0, 0.0);
        map.getMapView().pixelToGeoPoint(100f, 100f, pressed);
        WaypointsTest.longPress(map.getMapView(), 100f, 100f);
        assertEquals(3, edit.getPoints().size());
        assertEquals(pressed.getLatitude(), edit.getPoints().get(2).getLatitude(), 1e-4);
        assertEquals(pressed.getLongitude(), edit.getPoints().get(2).getLongitude(), 1e-4);

        // the editor's Save asks for the name, and the route is stored with the point added
        TracksTest.actionModeItem(map, 2);
        android.app.AlertDialog dialog = (android.app.AlertDialog) WaypointsTest.dialogOf(map).getDialog();
        ((android.widget.EditText) dialog.findViewById(ResourceIds.etName)).setText("Edited");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        RouteDatabase db = RouteDatabase.Companion.getOrCreate(map);
        assertEquals("Edited", db.getRoute(id).getName());
        List<geo.GeoPoint> stored = db.getRoutePoints(id);
        assertEquals(3, stored.size());
        assertEquals(pressed.getLatitude(), stored.get(2).getLatitude(), 1e-4);
        // Saving deactivates the route controller, which closes the editor.
        assertTrue(!map.getInteractionController().getRouteController().isActive()); // the editor closed
    }

    @Test
    public void navigatedRouteTappedOnTheMapOpensItsSheetAndNavigationStyle() throws Exception {
        geo.Waypoint opera = planRoute();
        await(() -> map.findViewById(R.id.bt_start).isEnabled());
        map.findViewById(R.id.bt_start).performClick(); // Start
        await(() -> (map.getTrackingService().getState() & 2048) != 0);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The warning is dismissed without pressing a button; navigation stays on.
        WaypointsTest.dialogOf(map).dismiss(); // the navigation warning
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // the navigated route is drawn; a tap on it opens its sheet
        ScreenTileMapView2 view = map.getMapView();
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // Taps the midpoint between the fix and the waypoint, which lies on the drawn route.
        geo.PointF2 at = view.toPixel(new geo.GeoPoint((here.getLatitude() + opera.getLatitude()) / 2,
            (here.getLongitude() + opera.getLongitude()) / 2), new geo.PointF2(0f, 0f));
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.xValue(), at.yValue(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.xValue(), at.yValue(), 0));
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // A tap on the navigated route puts a RouteBottomSheetFragment under the tag
        // bottom_sheet_frag.
        Fragment sheet = map.getSupportFragmentManager().findFragmentByTag("bottom_sheet_frag");
        assertTrue(sheet instanceof app.bottomsheet.RouteBottomSheetFragment);
        assertEquals("Sydney – Opera House", ((TextView) sheet.requireView().findViewById(R.id.tvRouteName)).getText().toString());
        // its menu's route style: the navigation style settings
        sheet.requireView().findViewById(R.id.btRouteMenu).performClick();
        // Item 8 is the same id used in the details sheet, but on a navigated route it opens the
        // navigation style settings.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(8, 0);
        com.miberen.mapapp.prefs.V11RouteNavigationStylePreferenceActivity style = Robolectric.buildActivity(
            com.miberen.mapapp.prefs.V11RouteNavigationStylePreferenceActivity.class,
            TracksTest.started(com.miberen.mapapp.prefs.V11RouteNavigationStylePreferenceActivity.class)).setup().visible().get();
        assertNotNull(style.findViewById(ResourceIds.routeNavigationStylePrefsFragment));
    }
}
