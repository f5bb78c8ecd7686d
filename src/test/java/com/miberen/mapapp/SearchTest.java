package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import java.util.concurrent.TimeUnit;
import android.widget.ExpandableListView;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import androidx.appcompat.widget.SearchView;
import geo.GeoPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

/** Search from the map's drawer: a city, a coordinate, a place; a search without results says so. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Opens the search from the drawer's "Search" entry and submits the term. */
    static void search(AustraliaMapsActivity map, String term) {
        openSearch(map).setQuery(term, true);
    }

    /** Opens the search from the drawer's "Search" entry; returns its search box. */
    static SearchView openSearch(AustraliaMapsActivity map) {
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavigationDrawerFragment.DrawerItem) list.getAdapter().getItem(i)).getId() == 7) pos = i;
        }
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        ShadowLooper.idleMainLooper();
        return map.getInteractionController().getSearchActionMode().getCustomView().findViewById(R.id.search_box);
    }

    /** Waits until the map is centred near the point. */
    static GeoPoint centredNear(AustraliaMapsActivity map, double lat, double lon) throws InterruptedException {
        GeoPoint at = null;
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            at = map.getMapView().getMapCenter();
            if (Math.abs(at.getLatitude() - lat) < 0.01 && Math.abs(at.getLongitude() - lon) < 0.01) break;
            Thread.sleep(25);
        }
        return at;
    }

    @Test
    public void cityOfTheCitiesDatabaseCentresTheMap() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        search(map, "Hobart");
        GeoPoint at = centredNear(map, -42.8821, 147.3272);
        assertEquals(-42.8821, at.getLatitude(), 0.01);
        assertEquals(147.3272, at.getLongitude(), 0.01);
    }

    @Test
    public void typedCoordinatesCentreTheMap() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        search(map, "-31.9505, 115.8605");
        GeoPoint at = centredNear(map, -31.9505, 115.8605);
        assertEquals(-31.9505, at.getLatitude(), 0.01);
        assertEquals(115.8605, at.getLongitude(), 0.01);

        // MGRS of Canberra (-35.2809, 149.1300)
        search(map, "55H FA 93714 93725");
        at = centredNear(map, -35.2809, 149.13);
        assertEquals(-35.2809, at.getLatitude(), 0.01);
        assertEquals(149.13, at.getLongitude(), 0.01);
    }

    /** Searches for the query and returns the list of the results fragment once it shows. */
    static ExpandableListView resultsOf(AustraliaMapsActivity map, String query) throws Exception {
        search(map, query);
        Fragment results = null;
        for (int i = 0; i < 400 && (results = map.getSupportFragmentManager().findFragmentByTag("search_results")) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertNotNull(results);
        ShadowLooper.idleMainLooper();
        return results.requireView().findViewById(android.R.id.list);
    }

    /** A place of the stand-in geocoders' list: Photon and Nominatim both find it; the one chosen in the list is shown on the map. */
    @Test
    public void placeFromTheGeocodersChosenInTheListCentresTheMap() throws Exception {
        StandInServer[] server = new StandInServer[1];
        AustraliaMapsActivity map = MapScreenTest.openMap(server);
        ExpandableListView list = resultsOf(map, "Uluru");
        assertEquals(4, list.getCount()); // two sources, one place each
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        ShadowLooper.idleMainLooper();
        ArrayList<View> showOnMap = new ArrayList<>();
        map.getWindow().getDecorView().findViewsWithText(showOnMap, map.getString(R.string.showOnMap), View.FIND_VIEWS_WITH_TEXT);
        showOnMap.get(0).performClick();
        Intent shown = shadowOf(map).getNextStartedActivity();
        map.onNewIntent(shown);
        GeoPoint at = centredNear(map, -25.3444, 131.0369);
        assertEquals(-25.3444, at.getLatitude(), 0.01);
        assertEquals(131.0369, at.getLongitude(), 0.01);
    }

    /** A geo: URI, a stored waypoint's or route's name and a bearing with a distance from the last location are found too. */
    @Test
    public void geoUriAndStoredWaypointAndRouteCentreTheMap() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        search(map, "geo:-12.4634,130.8456");
        assertEquals(130.8456, centredNear(map, -12.4634, 130.8456).getLongitude(), 0.01);
        app.bulkdownload.WaypointStore.Companion.getOrCreate(map)
            .saveWaypoint(new geo.Waypoint("Camp Alpha", -20.5, 139.5, System.currentTimeMillis()));
        search(map, "Camp Alpha");
        assertEquals(139.5, centredNear(map, -20.5, 139.5).getLongitude(), 0.01);
        // a stored route's name: the map goes to its start
        java.util.List<GeoPoint> walk = java.util.Arrays.asList(new GeoPoint(-33.89, 151.27), new GeoPoint(-33.92, 151.26));
        app.bulkdownload.RouteDatabase.Companion.getOrCreate(map).insertRoute(new geo.RouteResult(
            new geo.RouteInfo("Coastal Walk"), geo.BoundingBox.Companion.fromPointList(walk), walk, null, null));
        search(map, "Coastal Walk");
        assertEquals(151.27, centredNear(map, -33.89, 151.27).getLongitude(), 0.01);
        // a term that two stored routes match lists both
        app.bulkdownload.RouteDatabase.Companion.getOrCreate(map).insertRoute(new geo.RouteResult(
            new geo.RouteInfo("Coastal Ridge"), geo.BoundingBox.Companion.fromPointList(walk), walk, null, null));
        ExpandableListView list = resultsOf(map, "Coastal");
        java.util.Set<String> routes = new java.util.HashSet<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
                routes.add(((app.search.SearchResult) list.getExpandableListAdapter().getChild(g, c)).getName());
        assertTrue(routes.contains("Coastal Walk") && routes.contains("Coastal Ridge"));
        map.getSupportFragmentManager().popBackStackImmediate();
        // bearing and distance from the last known location: 10 km east of it
        shadowOf(map.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(-27.47);
        here.setLongitude(153.02);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        search(map, "90 10000");
        assertEquals(153.1213, centredNear(map, -27.4697, 153.1213).getLongitude(), 0.01);
    }

    /** A place of the results list is kept as a waypoint with its star; the free version keeps 10 and then asks for the upgrade. */
    @Test
    public void resultKeptAsWaypointUpToTheFreeLimit() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        app.bulkdownload.WaypointStore store = app.bulkdownload.WaypointStore.Companion.getOrCreate(map);
        ExpandableListView list = resultsOf(map, "Rottnest");
        long before = store.countAll();
        // the place as Photon names it (the sources' groups come in no fixed order)
        int row = 0;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
                if ("Rottnest Island".equals(((app.search.SearchResult) list.getExpandableListAdapter().getChild(g, c)).getName()))
                    row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
        list.getAdapter().getView(row, null, list).findViewById(R.id.fav_button).performClick();
        assertEquals(before + 1, store.countAll());
        assertEquals("Rottnest Island", store.queryWaypointRows("name=?", new String[] {"Rottnest Island"}, null, null).get(0).getName());

        for (long n = store.countAll(); n < 10; n++) {
            store.saveWaypoint(new geo.Waypoint("wp" + n, -30, 140 + n / 10.0, System.currentTimeMillis()));
        }
        list.getAdapter().getView(row == 1 ? 3 : 1, null, list).findViewById(R.id.fav_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(10, store.countAll());
        assertEquals(UpgradeDialogFragment.class, WaypointsTest.dialogOf(map).getClass());
    }

    /** Typing a stored route's name suggests it; the suggestion chosen shows that route on the map. */
    @Test
    public void suggestedRouteIsShownOnTheMap() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        java.util.List<GeoPoint> walk = java.util.Arrays.asList(new GeoPoint(-33.89, 151.27), new GeoPoint(-33.92, 151.26));
        long id = app.bulkdownload.RouteDatabase.Companion.getOrCreate(map).insertRoute(new geo.RouteResult(
            new geo.RouteInfo("Harbour Loop"), geo.BoundingBox.Companion.fromPointList(walk), walk, null, null));
        SearchView box = openSearch(map);
        box.setQuery("Harbour", false);
        android.database.Cursor suggestions = box.getSuggestionsAdapter().getCursor();
        int row = -1;
        while (suggestions.moveToNext()) {
            if (suggestions.getInt(suggestions.getColumnIndex("sugType")) == 4) row = suggestions.getPosition();
        }
        // the row tapped in the suggestions' drop-down
        SearchView.SearchAutoComplete text = box.findViewById(androidx.appcompat.R.id.search_src_text);
        text.getOnItemClickListener().onItemClick(null, null, row, row);
        for (int i = 0; i < 100 && map.getOverlayManager().getRouteOverlay() == null; i++) ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Collections.singletonList(id), map.getOverlayManager().getRouteOverlay().getRouteIds());
    }

    /** Long-presses the map at the point (its setting on) and waits for the point sheet's text view to show the text. */
    static TextView longPress(AustraliaMapsActivity map, double lat, double lon, int id, String text) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("mrkr.lng_clck", true).commit();
        ScreenTileMapView2 view = map.getMapView();
        view.centerOn(lat, lon);
        ShadowLooper.idleMainLooper();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TextView tv = null;
        for (int i = 0; i < 400 && (tv == null || !tv.getText().toString().contains(text)); i++) {
            ShadowLooper.idleMainLooper();
            for (Fragment f : map.getSupportFragmentManager().getFragments()) {
                if (f instanceof app.bottomsheet.FeatureInfoFragment && f.getView() != null) tv = f.requireView().findViewById(id);
            }
            Thread.sleep(25);
        }
        return tv;
    }

    /** A long-pressed point's sheet lies on a background of its own; each button that its code shows has its word and room
     * within the screen's width, the ones that it shows only in some case (route, nearby, extra) stay hidden. */
    @Test
    public void pointSheetShowsItsButtonsWithTheirWords() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        View root = (View) longPress(map, -25.30, 131.00, R.id.tvCoords, "").getParent().getParent(); // the sheet's
        assertNotNull(root.getBackground());
        for (int id : new int[] {R.id.btSave, R.id.btGoto, R.id.btShare, R.id.btMore}) {
            TextView bt = root.findViewById(id);
            assertTrue(bt.isShown() && bt.getText().length() > 0 && bt.getWidth() > 0 && bt.getRight() <= ((View) bt.getParent()).getWidth());
        }
        for (int id : new int[] {R.id.btRoute, R.id.btSearchNearby, R.id.btExtra}) assertFalse(root.findViewById(id).isShown());
    }

    /** With the settings for place names and heights on, a long press on the map names the point (Photon's reverse lookup) and shows its height (the web service's point lookup). */
    @Test
    public void longPressedPointIsNamedWithItsHeight() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        PreferenceManager.getDefaultSharedPreferences(map).edit()
            .putBoolean("mrkr.fetch_loc", true).putBoolean("mrkr.fetch_height", true).commit();
        assertEquals("Yulara, Australia", longPress(map, -25.30, 131.00, R.id.tvName, "Yulara").getText().toString());
        assertEquals("Elevation: 863 m", longPress(map, -25.30, 131.00, R.id.tvElevation, "863").getText().toString());
    }

    /** The coordinate format chosen in the settings (UTM) shows in the point sheet. */
    @Test
    public void chosenCoordinateFormatShowsInThePointSheet() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        PreferenceManager.getDefaultSharedPreferences(map).edit().putString("pref_def_coord_format", "pref_def_coords_utm").commit();
        assertEquals("52J", longPress(map, -25.30, 131.00, R.id.tvCoords, "52J").getText().toString().substring(0, 3));
    }

    /** The coordinate format chosen in the settings (UTM) shows in the search results list. */
    @Test
    public void chosenCoordinateFormatShowsInTheSearchResults() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        ListView drawer = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(drawer, 12);
        ((androidx.preference.ListPreference) SettingsTest.next(com.miberen.mapapp.prefs.V11OptionsActivity.class)
            .findPreference("pref_def_coord_format")).setValue("pref_def_coords_utm");
        ExpandableListView list = resultsOf(map, "Uluru");
        TextView coords = list.getAdapter().getView(1, null, list).findViewById(R.id.coords);
        assertEquals("52J", coords.getText().toString().substring(0, 3));
    }

    @Test
    public void searchWithoutResultsSaysSo() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        search(map, "Qqxyzzy");
        String noResults = map.getString(R.string.no_results_for_term, "Qqxyzzy");
        for (int i = 0; i < 400 && !noResults.equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(noResults, ShadowToast.getTextOfLatestToast());
    }

    /** The map picker opens at its init_center and returns the point under the map's centre as its location. */
    @Test
    public void pickedLocationIsReturned() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        Intent pick = new Intent(map, SelectLocationFromMapActivity.class).putExtra("init_center", new GeoPoint(-27.47, 153.02));
        SelectLocationFromMapActivity picker = org.robolectric.Robolectric.buildActivity(SelectLocationFromMapActivity.class, pick).setup().get();
        ShadowLooper.idleMainLooper();
        picker.findViewById(R.id.fab).performClick();
        GeoPoint at = shadowOf(picker).getResultIntent().getParcelableExtra("location");
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(-27.47, at.getLatitude(), 0.01);
        assertEquals(153.02, at.getLongitude(), 0.01);
    }
}
