package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.bulkdownload.WaypointStore;
import com.google.android.material.textfield.TextInputLayout;
import com.miberen.mapapp.lists.WaypointListActivity;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Waypoints: added from typed coordinates, listed, shown on the map and deleted, imported, added on the map. */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

    /** The store outlives a test in this JVM: each test starts without stored waypoints. */
    @org.junit.Before
    public void noStoredWaypoints() {
        WaypointStore store = WaypointStore.Companion.getOrCreate(RuntimeEnvironment.getApplication());
        java.util.List<geo.Waypoint> all = store.queryWaypointRows("1=1", new String[0], null, null);
        long[] ids = new long[all.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = all.get(i).getId();
        store.deleteByIds(ids);
    }

    /** Runs the main looper while background work finishes, until the condition holds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    /** Opens the map's drawer entry "Waypoints" (id 4) and the list screen it starts. */
    static WaypointListActivity openWaypointList(AustraliaMapsActivity map) throws Exception {
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavigationDrawerFragment.DrawerItem) list.getAdapter().getItem(i)).getId() == 4) pos = i;
        }
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WaypointListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WaypointListActivity.class, next).setup().visible().get();
    }

    static DialogFragment dialogOf(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) return (DialogFragment) f;
        }
        return null;
    }

    @Test
    public void addWaypointFromTypedCoordinatesRefusesAWrongOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        WaypointListActivity list = openWaypointList(map);
        WaypointStore store = WaypointStore.Companion.getOrCreate(app);
        long before = store.countAll();

        list.onOptionsItemSelected(new RoboMenuItem(100));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AddWaypointFromCoordinatesActivity.class.getName(), next.getComponent().getClassName());
        AddWaypointFromCoordinatesActivity add =
                Robolectric.buildActivity(AddWaypointFromCoordinatesActivity.class, next).setup().visible().get();

        EditText lat = add.findViewById(R.id.et_lat);
        EditText lon = add.findViewById(R.id.et_lon);
        lat.setText("-95.5");
        lon.setText("151.21");
        add.findViewById(R.id.parse_button).performClick();
        ShadowLooper.idleMainLooper();
        CharSequence error = lat.getParent() instanceof TextInputLayout
                ? ((TextInputLayout) lat.getParent()).getError() : lat.getError();
        assertEquals(add.getString(R.string.value_out_of_range), String.valueOf(error));
        assertTrue(!add.findViewById(R.id.parse_button).isSelected());

        lat.setText("-33.86");
        add.findViewById(R.id.parse_button).performClick();
        assertTrue(await(() -> add.findViewById(R.id.parse_button).isSelected()));
        add.findViewById(R.id.parse_button).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment names = dialogOf(add);
        assertNotNull(names);
        ((android.app.AlertDialog) names.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(add::isFinishing));
        assertEquals(before + 1, store.countAll());
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
    }

    /** The list row showing the text, or null. */
    static android.view.View rowShowing(androidx.recyclerview.widget.RecyclerView list, String text) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            if (row.findViewById(ResourceIds.subtitle) instanceof android.widget.TextView
                    && text.equals(((android.widget.TextView) row.findViewById(ResourceIds.subtitle)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void waypointListShowsStoredWaypointsOnTheMapAndDeletesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        WaypointStore store = WaypointStore.Companion.getOrCreate(app);
        long before = store.countAll();
        long id = store.saveWaypoint(new geo.Waypoint("Uluru", -25.3444, 131.0369, System.currentTimeMillis()));
        store.saveWaypoint(new geo.Waypoint("Hobart", -42.8821, 147.3272, System.currentTimeMillis()));
        WaypointListActivity list = openWaypointList(map);
        assertTrue(await(() -> rowShowing(list.getRecyclerView(), "Uluru") != null));
        assertNotNull(rowShowing(list.getRecyclerView(), "Hobart"));

        // long press selects the row; the selection's action "show on map" opens the map with it
        rowShowing(list.getRecyclerView(), "Uluru").performLongClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(list.getActionMode());
        list.getActionMode().getMenu().performIdentifierAction(3, 0);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AustraliaMapsActivity.class.getName(), shown.getComponent().getClassName());
        AustraliaMapsActivity onMap = Robolectric.buildActivity(AustraliaMapsActivity.class, shown).setup().visible().get();
        ShadowLooper.idleMainLooper();
        app.waypoints.WaypointOverlay overlay = onMap.getOverlayManager().getWaypointOverlay();
        assertEquals(1, overlay.getWaypoints().size());
        assertEquals(id, overlay.getWaypoints().get(0).getId());
        assertEquals(-25.3444, onMap.getMapView().getMapCenter().getLatitude(), 0.01);
        assertEquals(131.0369, onMap.getMapView().getMapCenter().getLongitude(), 0.01);

        // delete, confirmed in its dialog
        list.getActionMode().getMenu().performIdentifierAction(2, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = dialogOf(list);
        assertNotNull(confirm);
        ((android.app.AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> rowShowing(list.getRecyclerView(), "Uluru") == null));
        assertNotNull(rowShowing(list.getRecyclerView(), "Hobart"));
        assertEquals(before + 1, store.countAll());
    }

    @Test
    public void importShortcutImportsTheWaypointsOfAGpxFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp();
        Device.outsideHosts();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit();
        java.io.File gpx = new java.io.File(app.getCacheDir(), "walks.gpx");
        java.nio.file.Files.write(gpx.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + " <wpt lat=\"-33.8568\" lon=\"151.2153\"><name>Opera House</name><time>2024-05-01T10:00:00Z</time></wpt>\n"
                + " <wpt lat=\"-37.8136\" lon=\"144.9631\"><name>Melbourne</name><time>2024-05-02T10:00:00Z</time></wpt>\n"
                + "</gpx>\n").getBytes("UTF-8"));
        WaypointStore store = WaypointStore.Companion.getOrCreate(app);
        long before = store.countAll();

        // the launcher's "import" shortcut: the launcher hands the action on to the map, which asks for a file
        Intent shortcut = new Intent("import").setClass(app, MapAppStartActivity2.class);
        Robolectric.buildActivity(MapAppStartActivity2.class, shortcut).setup();
        Intent next = StartTest.nextStarted();
        assertEquals("import", next.getStringExtra("as_action"));
        AustraliaMapsActivity map = Robolectric.buildActivity(AustraliaMapsActivity.class, next).setup().visible().get();
        Intent pick = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(gpx)));
        assertTrue(await(() -> map.getOverlayManager().getWaypointOverlay() != null
                && map.getOverlayManager().getWaypointOverlay().getWaypoints().size() == 2));
        assertEquals(before + 3, store.countAll()); // the two waypoints in a new folder
        java.util.List<geo.Waypoint> shown = map.getOverlayManager().getWaypointOverlay().getWaypoints();
        assertEquals("Opera House", shown.get(0).getName());
        assertEquals(-37.8136, shown.get(1).getLatitude(), 1e-6);
        assertEquals(-33.8568, map.getMapView().getMapCenter().getLatitude(), 0.01);
    }

    /** Presses the map at (x, y) until the long press fires. */
    static void longPress(android.view.View view, float x, float y) {
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS); // a pause, no double tap
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1500, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressOnTheMapAddsAWaypointThereUpToTheFreeLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the setting "Add a marker with a long press"
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.lng_clck", true).commit();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        WaypointStore store = WaypointStore.Companion.getOrCreate(app);
        long before = store.countAll();
        ScreenTileMapView2 view = map.getMapView();
        geo.GeoPoint pressed = new geo.GeoPoint(0.0, 0.0);
        view.pixelToGeoPoint(300f, 400f, pressed);

        longPress(view, 300f, 400f);
        Fragment sheet = null;
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.bottomsheet.FeatureInfoFragment) sheet = f;
        }
        assertNotNull(sheet);
        sheet.requireView().findViewById(ResourceIds.btSave).performClick();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(AddWaypointFromMapActivity.class.getName(), next.getComponent().getClassName());
        AddWaypointFromMapActivity add = Robolectric.buildActivity(AddWaypointFromMapActivity.class, next).setup().visible().get();
        ((EditText) add.findViewById(R.id.et_name)).setText("Camp");
        add.findViewById(R.id.bt_save).performClick();
        assertTrue(add.isFinishing());
        assertEquals(before + 1, store.countAll());
        geo.Waypoint camp = store.queryWaypointRows("name=?", new String[] {"Camp"}, null, null).get(0);
        assertEquals(pressed.getLatitude(), camp.getLatitude(), 1e-4);
        assertEquals((pressed.getLongitude() + 540) % 360 - 180, camp.getLongitude(), 1e-4); // the world map wraps

        // the free version keeps 10 waypoints: with 10 stored, saving asks for the upgrade instead
        for (long n = store.countAll(); n < 10; n++) {
            store.saveWaypoint(new geo.Waypoint("wp" + n, -30, 140 + n / 10.0, System.currentTimeMillis()));
        }
        longPress(view, 300f, 400f);
        sheet = null;
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.bottomsheet.FeatureInfoFragment && f.getView() != null) sheet = f;
        }
        assertNotNull(sheet);
        sheet.requireView().findViewById(ResourceIds.btSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, shadowOf(map).getNextStartedActivity());
        assertTrue(dialogOf(map) instanceof UpgradeDialogFragment);
        assertEquals(10, store.countAll());
    }
}
