/*
 * Robolectric tests drive the waypoint features of the map app from one screen to the next. Each
 * test builds an activity from the intent the previous screen started, clicks views and menu
 * items, and confirms dialogs, then checks the rows in WaypointStore or what the map and its
 * tracking service show. The store is shared by every test in the JVM, so a @Before step empties
 * it, and count checks compare against a value read at the start. Background work is waited for
 * with await, which idles the main looper and polls a condition. Static helpers open the list from
 * the drawer, find dialogs and list rows, and write import files into the app's cache directory;
 * listWithUluru and detailsOfUluru chain, so a details test first passes through the map, the
 * drawer and the list.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.content.Intent;
import android.view.View;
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

/** Waypoints: added from typed coordinates, listed, shown on the map and deleted, imported, added on the map,
 * their details, edit, GOTO and export. */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

    /** The store outlives a test in this JVM: each test starts without stored waypoints. */
    @org.junit.Before
    public void noStoredWaypoints() {
        // The tests fetch the store with the same getOrCreate call, so the rows removed here are
        // the rows their count checks later see.
        WaypointStore store = WaypointStore.Companion.getOrCreate(RuntimeEnvironment.getApplication());
        // The selection "1=1" matches every row and comes with no selection arguments; the last
        // two arguments are passed as null.
        java.util.List<geo.Waypoint> all = store.queryWaypointRows("1=1", new String[0], null, null);
        // deleteByIds takes a long array, so the ids are copied out of the rows; with an empty
        // store the array has length zero.
        long[] ids = new long[all.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = all.get(i).getId();
        store.deleteByIds(ids);
    }

    /** Runs the main looper while background work finishes, until the condition holds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // It polls at most 400 times with a 25 ms sleep between polls, so a condition that never
        // holds gives up after about 10 seconds of sleeping (400 × 25 ms) and returns false for
        // the caller's assertTrue to fail on.
        for (int i = 0; i < 400; i++) {
            // Idling first runs callbacks already posted to the main thread, such as results
            // handed back from background work, so the check right after can see them; a condition
            // that already holds returns on the first pass without sleeping.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            // The real sleep gives threads other than the main looper time to progress between
            // polls.
            Thread.sleep(25);
        }
        return false;
    }

    /** Opens the map's drawer entry "Waypoints" (id 4) and the list screen it starts. */
    static WaypointListActivity openWaypointList(AustraliaMapsActivity map) throws Exception {
        // The drawer list lives in the view of the map's NavigationDrawerFragment, so the map must
        // be set up and visible before this call.
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        // pos stays -1 when no drawer item has id 4; when several match, the last one wins.
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavigationDrawerFragment.DrawerItem) list.getAdapter().getItem(i)).getId() == 4) pos = i;
        }
        // performItemClick needs a row view, so one is built from the adapter for that position,
        // and the position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // The click may post its startActivity, so the looper is idled before the started intent
        // is read.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the next intent off the shadow application's queue, so each
        // started intent is read only once, in order.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WaypointListActivity.class.getName(), next.getComponent().getClassName());
        // The list is built from the very intent the drawer sent, so its extras reach onCreate;
        // setup runs create, start and resume, and visible attaches the window so its views can
        // lay out and take clicks.
        return Robolectric.buildActivity(WaypointListActivity.class, next).setup().visible().get();
    }

    /**
     * Returns the first DialogFragment that has a live dialog, or null; a DialogFragment whose
     * getDialog is null is passed over.
     */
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
        // The count is read after the list has opened, so the later check of before + 1 counts
        // only the waypoint added in this test.
        long before = store.countAll();

        // Menu item 100 of the list starts the add-from-coordinates screen, as the next assertion
        // checks.
        list.onOptionsItemSelected(new RoboMenuItem(100));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AddWaypointFromCoordinatesActivity.class.getName(), next.getComponent().getClassName());
        AddWaypointFromCoordinatesActivity add =
                Robolectric.buildActivity(AddWaypointFromCoordinatesActivity.class, next).setup().visible().get();

        EditText lat = add.findViewById(R.id.et_lat);
        EditText lon = add.findViewById(R.id.et_lon);
        // A latitude of -95.5 lies outside -90..90, while 151.21 is a valid longitude, so only the
        // latitude field should report an error.
        lat.setText("-95.5");
        lon.setText("151.21");
        add.findViewById(R.id.parse_button).performClick();
        ShadowLooper.idleMainLooper();
        // The error is read from the TextInputLayout when the field is wrapped in one, and from
        // the EditText otherwise. String.valueOf turns a missing error into the text "null", so
        // the assertion fails with a readable value.
        CharSequence error = lat.getParent() instanceof TextInputLayout
                ? ((TextInputLayout) lat.getParent()).getError() : lat.getError();
        assertEquals(add.getString(R.string.value_out_of_range), String.valueOf(error));
        // The parse button turns selected only once a position has parsed, so an unselected button
        // means the bad input produced no point.
        assertTrue(!add.findViewById(R.id.parse_button).isSelected());

        // Only the latitude changes; the longitude 151.21 stays, which gives the valid point
        // -33.86, 151.21.
        lat.setText("-33.86");
        add.findViewById(R.id.parse_button).performClick();
        // Parsing may complete off the main thread, so the test waits for the button to become
        // selected instead of checking straight away.
        assertTrue(await(() -> add.findViewById(R.id.parse_button).isSelected()));
        // A second click on the now-selected button goes on to saving, which first shows a name
        // dialog; its positive button accepts whatever name it offers.
        add.findViewById(R.id.parse_button).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment names = dialogOf(add);
        assertNotNull(names);
        ((android.app.AlertDialog) names.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Saving ends with the activity finishing, exactly one more stored row and a non-empty
        // toast.
        assertTrue(await(add::isFinishing));
        assertEquals(before + 1, store.countAll());
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
    }

    @Test
    public void addWaypointFromTypedDmsCoordinatesKeepsTheHemisphereOfZeroDegrees() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // commit writes synchronously, so the coordinate format is set before the add screen reads
        // it; that screen then shows separate degree, minute and second fields, which are filled
        // below.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_def_coord_format", "pref_def_coords_latlon.dms").commit();
        WaypointListActivity list = openWaypointList(map);
        list.onOptionsItemSelected(new RoboMenuItem(100));
        AddWaypointFromCoordinatesActivity add = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().visible().get();
        // fields and typed are paired by index: latitude 0° 30' 0" and longitude 131° 0' 0".
        int[] fields = {R.id.et_lat_deg, R.id.et_lat_min, R.id.et_lat_sec, R.id.et_lon_deg, R.id.et_lon_min, R.id.et_lon_sec};
        String[] typed = {"0", "30", "0", "131", "0", "0"};
        for (int i = 0; i < fields.length; i++) ((EditText) add.findViewById(fields[i])).setText(typed[i]);
        ((android.widget.CompoundButton) add.findViewById(R.id.tb_lat_ns)).setChecked(true); // south
        // With the south toggle on, 0° 30' 0" gives 0 + 30/60 = 0.5 and then -0.5. The sign has to
        // come from the toggle, because a zero degrees field has no sign of its own to carry.
        add.findViewById(R.id.parse_button).performClick();
        assertTrue(await(() -> add.findViewById(R.id.parse_button).isSelected()));
        add.findViewById(R.id.parse_button).performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) dialogOf(add).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(add::isFinishing));
        // Only rows of itemType 0 are queried. Because the store was emptied before the test, the
        // first such row is the waypoint just saved.
        geo.Waypoint wp = WaypointStore.Companion.getOrCreate(app).queryWaypointRows("itemType=?", new String[] {"0"}, null, null).get(0);
        assertEquals(-0.5, wp.getLatitude(), 1e-6);
        assertEquals(131.0, wp.getLongitude(), 1e-6);
    }

    /** The list row showing the text, or null. */
    static android.view.View rowShowing(androidx.recyclerview.widget.RecyclerView list, String text) {
        // RecyclerView creates child rows only during layout, so measuring and laying it out at
        // 1080×1920 brings into being the rows that fit; a row below that height would not be
        // found.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Only attached child views are searched, not the adapter's full data.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            // Rows without a subtitle TextView are skipped, and the text must match exactly, case
            // included.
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
        // saveWaypoint returns the new row's id; Uluru's id is kept to check the map overlay
        // later, while Hobart's is not needed.
        long id = store.saveWaypoint(new geo.Waypoint("Uluru", -25.3444, 131.0369, System.currentTimeMillis()));
        store.saveWaypoint(new geo.Waypoint("Hobart", -42.8821, 147.3272, System.currentTimeMillis()));
        WaypointListActivity list = openWaypointList(map);
        // The rows load asynchronously, so the test waits for Uluru and then checks Hobart
        // directly.
        assertTrue(await(() -> rowShowing(list.getRecyclerView(), "Uluru") != null));
        assertNotNull(rowShowing(list.getRecyclerView(), "Hobart"));

        // long press selects the row; the selection's action "show on map" opens the map with it
        rowShowing(list.getRecyclerView(), "Uluru").performLongClick();
        // Idling lets the long click start the list's action mode, which the next line expects to
        // exist.
        ShadowLooper.idleMainLooper();
        assertNotNull(list.getActionMode());
        // performIdentifierAction runs the action mode's item 3 as if tapped, and the intent it
        // starts is read off the application's queue.
        list.getActionMode().getMenu().performIdentifierAction(3, 0);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AustraliaMapsActivity.class.getName(), shown.getComponent().getClassName());
        // A fresh map activity is built from that intent, so anything it shows comes from the
        // intent's contents and the store.
        AustraliaMapsActivity onMap = Robolectric.buildActivity(AustraliaMapsActivity.class, shown).setup().visible().get();
        ShadowLooper.idleMainLooper();
        app.waypoints.WaypointOverlay overlay = onMap.getOverlayManager().getWaypointOverlay();
        // The overlay holds only the selected waypoint, not Hobart, and the map centre lies within
        // 0.01 degrees of Uluru.
        assertEquals(1, overlay.getWaypoints().size());
        assertEquals(id, overlay.getWaypoints().get(0).getId());
        assertEquals(-25.3444, onMap.getMapView().getMapCenter().getLatitude(), 0.01);
        assertEquals(131.0369, onMap.getMapView().getMapCenter().getLongitude(), 0.01);

        // delete, confirmed in its dialog
        list.getActionMode().getMenu().performIdentifierAction(2, 0);
        // Idling lets the confirmation dialog of the delete action show.
        ShadowLooper.idleMainLooper();
        // The confirmation belongs to the list activity, so dialogOf searches the list's
        // fragments, not the map's.
        DialogFragment confirm = dialogOf(list);
        assertNotNull(confirm);
        ((android.app.AlertDialog) confirm.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The row disappears only after the deletion completes, so the test waits for it. Hobart
        // stays, which leaves the store with one more row than it had at the start.
        assertTrue(await(() -> rowShowing(list.getRecyclerView(), "Uluru") == null));
        assertNotNull(rowShowing(list.getRecyclerView(), "Hobart"));
        assertEquals(before + 1, store.countAll());
    }

    @Test
    public void importShortcutImportsTheWaypointsOfAGpxFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp();
        Device.outsideHosts();
        // commit writes the flag synchronously, before MapAppStartActivity2 is built below.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit();
        java.io.File gpx = new java.io.File(app.getCacheDir(), "walks.gpx");
        // The GPX text holds two wpt elements, each with a name and a time; it is written to the
        // cache directory and later handed over as a file Uri.
        java.nio.file.Files.write(gpx.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + " <wpt lat=\"-33.8568\" lon=\"151.2153\"><name>Opera House</name><time>2024-05-01T10:00:00Z</time></wpt>\n"
                + " <wpt lat=\"-37.8136\" lon=\"144.9631\"><name>Melbourne</name><time>2024-05-02T10:00:00Z</time></wpt>\n"
                + "</gpx>\n").getBytes("UTF-8"));
        WaypointStore store = WaypointStore.Companion.getOrCreate(app);
        long before = store.countAll();

        // the launcher's "import" shortcut: the launcher hands the action on to the map, which asks for a file
        Intent shortcut = new Intent("import").setClass(app, MapAppStartActivity2.class);
        // The start activity receives the action "import" and passes it on to the map intent as
        // the extra as_action, which the next lines check.
        Robolectric.buildActivity(MapAppStartActivity2.class, shortcut).setup();
        Intent next = StartTest.nextStarted();
        assertEquals("import", next.getStringExtra("as_action"));
        AustraliaMapsActivity map = Robolectric.buildActivity(AustraliaMapsActivity.class, next).setup().visible().get();
        // The map built from that intent starts an ACTION_OPEN_DOCUMENT picker, whose intent is
        // read from the map's own shadow.
        Intent pick = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        // receiveResult hands RESULT_OK and the GPX Uri back to the map as if the user had picked
        // that file.
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(gpx)));
        // The overlay can be null until the import completes, which is why it is checked for null
        // before its two waypoints are counted.
        assertTrue(await(() -> map.getOverlayManager().getWaypointOverlay() != null
                && map.getOverlayManager().getWaypointOverlay().getWaypoints().size() == 2));
        assertEquals(before + 3, store.countAll()); // the two waypoints in a new folder
        java.util.List<geo.Waypoint> shown = map.getOverlayManager().getWaypointOverlay().getWaypoints();
        // The overlay keeps the file's order, with index 0 as Opera House and index 1 as
        // Melbourne. The map centre lies within 0.01 degrees of the first waypoint's latitude.
        assertEquals("Opera House", shown.get(0).getName());
        assertEquals(-37.8136, shown.get(1).getLatitude(), 1e-6);
        assertEquals(-33.8568, map.getMapView().getMapCenter().getLatitude(), 0.01);
    }

    /** Presses the map at (x, y) until the long press fires. */
    static void longPress(android.view.View view, float x, float y) {
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS); // a pause, no double tap
        // Both events share the down time t, and the up event's time is t + 1500.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling 1500 ms with the finger still down advances the looper clock, so delayed
        // long-press callbacks that fall due within that time run before ACTION_UP.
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
        // pixelToGeoPoint fills pressed with the position under pixel (300, 300) before the press,
        // so the saved waypoint can be compared against it.
        view.pixelToGeoPoint(300f, 300f, pressed);

        longPress(view, 300f, 300f);
        // When several FeatureInfoFragments are present, the loop keeps the last one.
        Fragment sheet = null;
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.bottomsheet.FeatureInfoFragment) sheet = f;
        }
        assertNotNull(sheet);
        // The sheet's save button starts AddWaypointFromMapActivity, as asserted next.
        sheet.requireView().findViewById(ResourceIds.btSave).performClick();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(AddWaypointFromMapActivity.class.getName(), next.getComponent().getClassName());
        AddWaypointFromMapActivity add = Robolectric.buildActivity(AddWaypointFromMapActivity.class, next).setup().visible().get();
        ((EditText) add.findViewById(R.id.et_name)).setText("Camp");
        add.findViewById(R.id.bt_save).performClick();
        // isFinishing is asserted without await, so finishing happens within the click itself.
        assertTrue(add.isFinishing());
        assertEquals(before + 1, store.countAll());
        geo.Waypoint camp = store.queryWaypointRows("name=?", new String[] {"Camp"}, null, null).get(0);
        assertEquals(pressed.getLatitude(), camp.getLatitude(), 1e-4);
        // The expected longitude is wrapped into -180..180: a pressed 190 gives (190 + 540) % 360
        // - 180 = -170, while 151 gives 691 % 360 - 180 = 151, unchanged.
        assertEquals((pressed.getLongitude() + 540) % 360 - 180, camp.getLongitude(), 1e-4); // the world map wraps

        // the free version keeps 10 waypoints: with 10 stored, saving asks for the upgrade instead
        for (long n = store.countAll(); n < 10; n++) {
            store.saveWaypoint(new geo.Waypoint("wp" + n, -30, 140 + n / 10.0, System.currentTimeMillis()));
        }
        longPress(view, 300f, 300f);
        sheet = null;
        // A sheet from the first press may still be in the manager, so only a FeatureInfoFragment
        // that still has a view is taken.
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.bottomsheet.FeatureInfoFragment && f.getView() != null) sheet = f;
        }
        assertNotNull(sheet);
        sheet.requireView().findViewById(ResourceIds.btSave).performClick();
        ShadowLooper.idleMainLooper();
        // A null next intent means no add screen was started.
        assertEquals(null, shadowOf(map).getNextStartedActivity());
        assertTrue(dialogOf(map) instanceof UpgradeDialogFragment);
        // The count stays at 10, so nothing was saved past the limit.
        assertEquals(10, store.countAll());
    }

    /** Opens the list from the map's drawer with Uluru stored and waits for its row. */
    static WaypointListActivity listWithUluru(long[] id) throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // the map is left (paused) as the list opens over it: it keeps its layer for the other map views
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        // The id array hands the saved row's id back to the caller next to the returned list. The
        // waypoint is saved before the list opens, and the await below allows for the list's
        // background load.
        id[0] = WaypointStore.Companion.getOrCreate(RuntimeEnvironment.getApplication())
                .saveWaypoint(new geo.Waypoint("Uluru", -25.3444, 131.0369, System.currentTimeMillis()));
        WaypointListActivity list = openWaypointList(map);
        assertTrue(await(() -> rowShowing(list.getRecyclerView(), "Uluru") != null));
        return list;
    }

    /** Opens the details screen of the list's row Uluru. */
    static WaypointDetailsActivity detailsOfUluru(long[] id) throws Exception {
        WaypointListActivity list = listWithUluru(id);
        // A plain click on a row starts the details screen with the row id in the extra wp.id; a
        // missing extra reads as -1 and fails the check.
        rowShowing(list.getRecyclerView(), "Uluru").performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(id[0], next.getLongExtra("wp.id", -1));
        return Robolectric.buildActivity(WaypointDetailsActivity.class, next).setup().visible().get();
    }

    @Test
    public void detailsShowTheWaypointFetchItsAltitudeOpenItElsewhereAndDeleteIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WaypointStore store = WaypointStore.Companion.getOrCreate(app);
        long[] id = new long[1];
        WaypointDetailsActivity details = detailsOfUluru(id);
        assertEquals("Uluru", ((android.widget.TextView) details.findViewById(R.id.tv_name)).getText().toString());

        // the altitude from the web service (the stand-in's height of the nearest place)
        details.findViewById(R.id.bt_get_alt).performClick();
        // The altitude is written to the store in the background, so the test polls the stored row
        // rather than the screen.
        assertTrue(await(() -> store.getWaypoint(id[0]).hasAltitude()));
        assertEquals(863f, store.getWaypoint(id[0]).getAltitude(), 0.5f);
        // After the fetch, the ViewFlipper shows child 0 again.
        assertEquals(0, ((android.widget.ViewFlipper) details.findViewById(R.id.view_flipper)).getDisplayedChild());

        shadowOf(details).clickMenuItem(15); // open in another (geo) app
        assertEquals("geo", shadowOf(app).getNextStartedActivity().getData().getScheme());

        shadowOf(details).clickMenuItem(9); // delete, confirmed
        // Idling lets the delete confirmation show before its positive button is pressed.
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) dialogOf(details).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming both finishes the details screen and removes the row, and the test waits for
        // each.
        assertTrue(await(details::isFinishing));
        assertTrue(await(() -> store.getWaypoint(id[0]) == null));
    }

    @Test
    public void detailsNameOpensTheEditDialogWhoseNewNameShowsInTheHeader() throws Exception {
        WaypointStore store = WaypointStore.Companion.getOrCreate(RuntimeEnvironment.getApplication());
        long[] id = new long[1];
        WaypointDetailsActivity details = detailsOfUluru(id);
        // A click on the name view opens an EditWaypointDialog, as the next lines assert.
        details.findViewById(R.id.tv_name).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment edit = dialogOf(details);
        assertTrue(edit instanceof app.ui.EditWaypointDialog);
        ((EditText) edit.getDialog().findViewById(ViewIds.etName)).setText("Ayers Rock");
        ((android.app.AlertDialog) edit.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the save and the header refresh run, so both the
        // store and tv_name can be checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Ayers Rock", store.getWaypoint(id[0]).getName());
        assertEquals("Ayers Rock", ((android.widget.TextView) details.findViewById(R.id.tv_name)).getText().toString());
    }

    /** The edit dialog of a new waypoint, as the map's add mode shows it, saves it in the folder picked last. */
    @Test
    public void newWaypointIsSavedInTheFolderPickedLast() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // Here getOrCreate is given the activity, not the Application.
        WaypointStore store = WaypointStore.Companion.getOrCreate(map);
        long[] folders = new long[2];
        String[] names = {"Alpha", "Bravo"};
        // Two rows marked selectable are saved for the dialog to offer as folders, and their ids
        // are kept in folders by index.
        for (int i = 0; i < 2; i++) {
            geo.Waypoint folder = new geo.Waypoint(names[i], -30, 140, System.currentTimeMillis());
            folder.setSelectable(true);
            folders[i] = store.saveWaypoint(folder);
        }
        geo.Waypoint camp = new geo.Waypoint("Camp", -25, 131, System.currentTimeMillis());
        // Camp starts with Bravo as its parent.
        camp.setParentId(folders[1]);
        app.ui.EditWaypointDialog edit = new app.ui.EditWaypointDialog();
        Bundle args = new Bundle();
        // The dialog receives show_folders and the waypoint as a Parcelable under wp_parc; the
        // folder spinner is looked up after it shows.
        args.putBoolean("show_folders", true);
        args.putParcelable("wp_parc", camp);
        edit.setArguments(args);
        app.util.DialogHelper.INSTANCE.showDialog(map, edit);
        // Idling 100 ms lets the dialog create its views and fill the spinner before it is read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        android.widget.Spinner spinner = edit.getDialog().findViewById(ViewIds.spFolder);
        for (int pick : new int[] {0, 1}) { // Alpha, then Bravo again
            // Idling after each selection lets the spinner's listener run, so the last pick, index
            // 1, is the one in force when the dialog saves.
            spinner.setSelection(pick);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ((android.app.AlertDialog) edit.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The saved Camp must have Bravo, folders[1], as its parent: the folder picked last, not
        // the first one picked.
        assertEquals(folders[1], store.queryWaypointRows("name=?", new String[] {"Camp"}, null, null).get(0).getParentId());
    }

    /** The map's add mode (its crosshair) saves a waypoint at once with "Save now", under the next free name. */
    @Test
    public void saveNowOfTheAddModeStoresAWaypointAtTheCrosshair() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        WaypointStore store = WaypointStore.Companion.getOrCreate(map);
        long before = store.countAll();
        map.getInteractionController().startAddWaypointMode();
        // Idling lets the add mode start before its action item is triggered.
        ShadowLooper.idleMainLooper();
        TracksTest.actionModeItem(map, 102); // Save now
        // One row more, with no dialog to confirm, and the controller no longer holds an add mode.
        assertEquals(before + 1, store.countAll());
        assertEquals(null, map.getInteractionController().getAddWaypointMode()); // the mode closed
    }

    @Test
    public void editFromTheListChangesNameDescriptionAndIcon() throws Exception {
        WaypointStore store = WaypointStore.Companion.getOrCreate(RuntimeEnvironment.getApplication());
        long[] id = new long[1];
        WaypointListActivity list = listWithUluru(id);
        rowShowing(list.getRecyclerView(), "Uluru").performLongClick();
        ShadowLooper.idleMainLooper();
        list.getActionMode().getMenu().performIdentifierAction(5, 0); // the one selected item's action: edit
        // The edit intent is read from the list activity's shadow.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(EditWaypointActivity.class.getName(), next.getComponent().getClassName());
        EditWaypointActivity edit = Robolectric.buildActivity(EditWaypointActivity.class, next).setup().visible().get();
        ((EditText) edit.findViewById(R.id.et_wp_name)).setText("Ayers Rock");
        ((EditText) edit.findViewById(R.id.et_wp_desc)).setText("Red centre");

        edit.findViewById(R.id.bt_icon).performClick(); // the icon picker: the third icon
        ShadowLooper.idleMainLooper();
        // The icon picker is a dialog of the edit activity, and its icons sit in a RecyclerView.
        androidx.recyclerview.widget.RecyclerView icons = dialogOf(edit).getDialog().findViewById(ResourceIds.recyclerView);
        // Layout creates the child rows, and child 2 is the third icon.
        icons.measure(1080, 1920);
        icons.layout(0, 0, 1080, 1920);
        icons.getChildAt(2).performClick();
        // The expected code is that of the third Waypoint-category icon, which assumes the picker
        // lists the types in getTypes order.
        int code = WaypointIcons.Companion.getTypes(WaypointIcons.IconCategory.Waypoint).get(2).getCode();

        shadowOf(edit).clickMenuItem(1609); // save
        assertTrue(edit.isFinishing());
        geo.Waypoint wp = store.getWaypoint(id[0]);
        assertEquals("Ayers Rock", wp.getName());
        assertEquals("Red centre", wp.getDescription());
        // The chosen icon's code is stored in the waypoint's rank.
        assertEquals(code, wp.getRank());
    }

    @Test
    public void gotoFromTheActionBarGuidesToTheChosenWaypoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        long id = WaypointStore.Companion.getOrCreate(app)
                .saveWaypoint(new geo.Waypoint("Uluru", -25.3444, 131.0369, System.currentTimeMillis()));
        // Location permission and an enabled GPS provider are set up first; the test then waits
        // for the map to be bound to its tracking service.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
            .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        assertTrue(await(() -> map.getTrackingService() != null));

        shadowOf(map).clickMenuItem(160911); // GOTO: the waypoint picker
        ShadowLooper.idleMainLooper();
        DialogFragment picker = dialogOf(map);
        // The GOTO picker is a WaypointListFragment shown as a dialog.
        assertTrue(picker instanceof app.ui.WaypointListFragment);
        androidx.recyclerview.widget.RecyclerView rows = picker.requireView().findViewById(ResourceIds.recyclerView);
        // The picker's adapter is set asynchronously, so the test waits for it before laying out
        // the rows.
        assertTrue(await(() -> rows.getAdapter() != null));
        rows.measure(1080, 1920);
        rows.layout(0, 0, 1080, 1920);
        // The first row is Uluru, the only waypoint stored since the store was emptied before the
        // test.
        rows.getChildAt(0).performClick();

        TrackingService.TrackingBinder service = map.getTrackingService();
        // The state is a set of bits, so masking with STATE_GOTO checks that bit whatever other
        // bits are set.
        assertEquals(TrackingService.STATE_GOTO, service.getState() & TrackingService.STATE_GOTO);
        assertEquals(-25.3444, service.getGotoLocation().getLatitude(), 1e-6);
        assertEquals(131.0369, service.getGotoLocation().getLongitude(), 1e-6);
    }

    @Test
    public void detailsTakeAPhotoShowItFullSizeAndRemoveIt() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        WaypointStore store = WaypointStore.Companion.getOrCreate(a);
        long[] id = new long[1];
        WaypointDetailsActivity details = detailsOfUluru(id);
        // A 64×48 RGB image is written as a PNG in the cache directory to serve as the picked
        // photo.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.File photo = new java.io.File(a.getCacheDir(), "rock.png");
        javax.imageio.ImageIO.write(img, "png", photo);

        shadowOf(details).clickMenuItem(2); // photo…: the system's photo picker
        Intent pick = shadowOf(details).getNextStartedActivity();
        // The picker result hands the PNG's file Uri back to the details screen.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        // The photo is stored in the background, and the stored path must name an existing file.
        assertTrue(await(() -> !store.getPhotos(id[0]).isEmpty()));
        assertTrue(new java.io.File(store.getPhotos(id[0]).get(0).getFPath()).exists());
        // The details screen then shows a fragment tagged frag_photo.
        Fragment shown = details.getSupportFragmentManager().findFragmentByTag("frag_photo");
        assertNotNull(shown);

        shown.requireView().findViewById(R.id.imageView).performClick(); // full size
        Intent full = shadowOf(details).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), full.getComponent().getClassName());
        // The full-size screen takes the waypoint's name as its action bar title.
        assertEquals("Uluru", Robolectric.buildActivity(ViewPhotoActivity.class, full).setup().get()
                .getSupportActionBar().getTitle().toString());

        shadowOf(details).clickMenuItem(7); // remove the photo, confirmed
        // Idling lets the removal's confirmation dialog show.
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) dialogOf(details).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> store.getPhotos(id[0]).isEmpty()));
        // Once the photo is gone, the details screen shows a fragment tagged frag_map.
        assertNotNull(details.getSupportFragmentManager().findFragmentByTag("frag_map"));
    }

    @Test
    public void tappedOnTheMapAWaypointsSheetPinsItAndGuidesToIt() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        WaypointStore store = WaypointStore.Companion.getOrCreate(a);
        long[] id = new long[1];
        WaypointListActivity list = listWithUluru(id);
        shadowOf(a).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((android.location.LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE))
            .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        rowShowing(list.getRecyclerView(), "Uluru").performLongClick();
        ShadowLooper.idleMainLooper();
        list.getActionMode().getMenu().performIdentifierAction(3, 0); // show on map: centred there
        // The map is built from the intent that show-on-map started.
        AustraliaMapsActivity map = Robolectric.buildActivity(AustraliaMapsActivity.class, shadowOf(a).getNextStartedActivity())
                .setup().visible().get();
        assertTrue(await(() -> map.getTrackingService() != null));
        ScreenTileMapView2 view = map.getMapView();
        // Each click on the zoom-in control zooms the map one step, three times in all.
        for (int i = 0; i < 3; i++) map.findViewById(IdRes.zoomIn).performClick(); // closer than the whole world
        // The map is drawn into an offscreen bitmap the size of the view, and each poll redraws it
        // before asking the overlay for a waypoint at the point.
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f - 5; // on the marker, just above its point
        app.waypoints.WaypointOverlay shown = map.getOverlayManager().getWaypointOverlay();
        assertTrue(await(() -> { // the map drawn once its tiles are in: the waypoint's marker in the middle
            view.draw(screen);
            return shown.findWaypointAt(x, y) != null;
        }));
        // Down and up events 50 ms apart at the same point make a tap, short of the 1500 ms hold
        // used for long presses.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        Fragment sheet = null;
        // The last WaypointInfoSheet in the manager is taken.
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.bottomsheet.WaypointInfoSheet) sheet = f;
        }
        assertNotNull(sheet);
        View v = sheet.requireView();
        assertEquals("Uluru", ((android.widget.TextView) v.findViewById(R.id.tv_wp_name)).getText().toString());

        v.findViewById(R.id.bt_pinned).performClick();
        // The pinned flag is stored in the background, so the test polls the row.
        assertTrue(await(() -> store.getWaypoint(id[0]).isPinned()));
        v.findViewById(R.id.bt_start_navigation).performClick(); // GOTO
        assertEquals(TrackingService.STATE_GOTO, map.getTrackingService().getState() & TrackingService.STATE_GOTO);
        assertEquals(-25.3444, map.getTrackingService().getGotoLocation().getLatitude(), 1e-6);
    }

    @Test
    public void detailsShareInEachFileFormatReadsBackAsTheSameWaypoint() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        WaypointStore store = WaypointStore.Companion.getOrCreate(a);
        long[] id = new long[1];
        WaypointDetailsActivity details = detailsOfUluru(id);
        String[] extensions = {".gpx", ".kml", ".kmz", ".csv"}; // the picker's formats, in its order
        // The index i picks both the extension and the picker row, so the row order must match
        // extensions.
        for (int i = 0; i < extensions.length; i++) {
            shadowOf(details).clickMenuItem(5); // add to / share: the format picker
            ShadowLooper.idleMainLooper();
            app.ui.ItemPickerFragment picker = null;
            for (Fragment f : details.getSupportFragmentManager().getFragments()) {
                // Pickers from earlier rounds may linger, so only an added one is taken; when
                // several are added, the last wins.
                if (f instanceof app.ui.ItemPickerFragment && f.isAdded()) picker = (app.ui.ItemPickerFragment) f;
            }
            androidx.recyclerview.widget.RecyclerView formats = picker.requireView().findViewById(ResourceIds.recyclerView);
            formats.measure(1080, 1920);
            formats.layout(0, 0, 1080, 1920);
            formats.getChildAt(i).performClick();
            picker.requireView().findViewById(ResourceIds.btShare).performClick();

            Intent[] sent = new Intent[1];
            // The intent is assigned inside the lambda into a one-element array, because a lambda
            // can only capture effectively final locals, and polling stops once an intent arrives.
            assertTrue(await(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null));
            // The started intent carries the send intent in EXTRA_INTENT, whose action must be
            // ACTION_SEND.
            assertEquals(Intent.ACTION_SEND, ((Intent) sent[0].getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            String ext = extensions[i];
            // Exactly one file with this round's extension must be in the shared directory; ext is
            // passed as the failure message.
            java.io.File[] file = app.util.SharedFiles.INSTANCE.getSharedDir(a).listFiles((d, n) -> n.endsWith(ext));
            assertEquals(ext, 1, file.length);

            // The shared file is imported back, and the last id returned is read and compared by
            // name and position within 1e-6.
            long[] back = store.importWaypoints(a, null, android.net.Uri.fromFile(file[0]), null, null, null);
            geo.Waypoint wp = store.getWaypoint(back[back.length - 1]);
            assertEquals(ext, "Uluru", wp.getName());
            assertEquals(ext, -25.3444, wp.getLatitude(), 1e-6);
            assertEquals(ext, 131.0369, wp.getLongitude(), 1e-6);
        }
    }

    /** The stored waypoint of that name, or null. */
    static geo.Waypoint named(WaypointStore store, String name) {
        // Only the first row of that name is returned when several share it.
        java.util.List<geo.Waypoint> found = store.queryWaypointRows("name=?", new String[] {name}, null, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The file goes into the cache directory, replacing any file of the same name.
     */
    static java.io.File write(String name, byte[] data) throws Exception {
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        java.nio.file.Files.write(f.toPath(), data);
        return f;
    }

    /**
     * try-with-resources closes the zip stream, which writes the archive's central directory, so
     * toByteArray after the block returns a complete single-entry archive.
     */
    static byte[] zip(String entry, String text) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(entry));
            zip.write(text.getBytes("UTF-8"));
        }
        return out.toByteArray();
    }

    /**
     * The placemarks go inside a KML 2.2 Document element.
     */
    static String kml(String placemarks) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + placemarks + "</Document></kml>";
    }

    /**
     * KML writes coordinates as longitude then latitude with an optional altitude, so lonLat must
     * follow that order, as in 151.2743,-33.8908,3.
     */
    static String placemark(String name, String lonLat) {
        return "<Placemark><name>" + name + "</name><Point><coordinates>" + lonLat + "</coordinates></Point></Placemark>";
    }

    @Test
    public void importShortcutReadsKmlKmzCsvAndZipTheListShowsTheFolder() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        Device.setUp();
        Device.outsideHosts();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("lic.accepted", true).commit();
        // Five files are written: a KML with two placemarks, a zipped KML, two semicolon CSVs, and
        // a zip holding JSON.
        java.io.File[] files = {
            write("beaches.kml", kml(placemark("Bondi Beach", "151.2743,-33.8908,3") + placemark("Uluru", "131.0369,-25.3444"))
                    .getBytes("UTF-8")),
            write("tas.kmz", zip("doc.kml", kml(placemark("Cradle Mountain", "145.9510,-41.6849")))),
            write("walks.csv", "Wilpena Pound;Rim walk;-31.5317;138.6047;540;2024-05-01T10:00:00Z;0\n".getBytes("UTF-8")),
            write("quoted.csv", "\"Arkaroola; SA\";\"Ridgetop\ntour\";-30.3095;139.3360;0;2024-05-01T10:00:00Z;0\n".getBytes("UTF-8")),
            write("island.atlwpz", zip("wp.atlwp", "[{\"name\":\"Rottnest Island\",\"lat\":-32.006,\"lon\":115.512,\"timestamp\":1714557600000}]")),
        };
        // first is paired with files by index: it gives the name to wait for after each import.
        String[] first = {"Bondi Beach", "Cradle Mountain", "Wilpena Pound", "Arkaroola; SA", "Rottnest Island"};
        WaypointStore store = WaypointStore.Companion.getOrCreate(a);

        // The import shortcut is started again, and the map it starts is built next.
        Robolectric.buildActivity(MapAppStartActivity2.class, new Intent("import").setClass(a, MapAppStartActivity2.class)).setup();
        AustraliaMapsActivity map = Robolectric.buildActivity(AustraliaMapsActivity.class, StartTest.nextStarted()).setup().visible().get();
        Intent pick = shadowOf(map).getNextStartedActivity();
        for (int i = 0; i < files.length; i++) {
            // The same picker intent is answered once per file, each time with a different Uri.
            shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(files[i])));
            String name = first[i];
            // The awaited name doubles as the failure message, so a failure names the file whose
            // import did not appear.
            assertTrue(name, await(() -> named(store, name) != null));
        }
        // The latitude comes from the second coordinate value, since KML puts longitude first.
        assertEquals(-33.8908, named(store, "Bondi Beach").getLatitude(), 1e-6);
        assertEquals(145.9510, named(store, "Cradle Mountain").getLongitude(), 1e-6);
        // The CSV row is split at semicolons into name, description, latitude, longitude, altitude
        // 540, then a time and a last field.
        assertEquals("Rim walk", named(store, "Wilpena Pound").getDescription());
        assertEquals(540f, named(store, "Wilpena Pound").getAltitude(), 0.1f);
        assertEquals("Ridgetop\ntour", named(store, "Arkaroola; SA").getDescription()); // a quoted field keeps its separator and line break
        assertEquals(115.512, named(store, "Rottnest Island").getLongitude(), 1e-6);

        // the two waypoints of the KML file went into a folder: the list shows it and opens it
        String folder = store.queryWaypointRows("itemType=?", new String[] {"1"}, null, null).get(0).getName();
        WaypointListActivity list = openWaypointList(map);
        assertTrue(await(() -> rowShowing(list.getRecyclerView(), folder) != null));
        // Uluru came from the KML file, so it sits inside the folder and not at the top of the
        // list.
        assertNull(rowShowing(list.getRecyclerView(), "Uluru"));
        rowShowing(list.getRecyclerView(), folder).performClick();
        // Clicking the folder row shows its contents, so the test waits for Uluru to appear.
        assertTrue(await(() -> rowShowing(list.getRecyclerView(), "Uluru") != null));
        assertNotNull(rowShowing(list.getRecyclerView(), "Bondi Beach"));
        // Cradle Mountain came from the KMZ file, so it is not inside this folder.
        assertNull(rowShowing(list.getRecyclerView(), "Cradle Mountain"));
    }
}
