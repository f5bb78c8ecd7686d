/*
 * Robolectric tests that follow a measurement from the map into storage and back out, and the
 * shape list that only paid users get. Each test starts from empty measurement, shape and waypoint
 * stores and then creates two waypoints or a file to import. It moves between screens by taking
 * the next started intent and building the activity it names, so every screen is reached through
 * the intent the previous one sent. Paid status is switched by writing AppUtils' licenseChecked
 * field through reflection and is reset after each test. Action-mode and menu items are triggered
 * by number, and polling waits cover asynchronous loading, writing and importing.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.bulkdownload.MeasurementStore;
import app.bulkdownload.ShapeStore;
import app.bulkdownload.WaypointStore;
import com.miberen.mapapp.lists.WaypointListActivity;
import com.miberen.mapapp.shapes.ShapeDetailsActivity;
import geo.Overlay;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Measuring on the map, the stored measurements, the premium shape list and its GeoJSON import. */
@RunWith(RobolectricTestRunner.class)
public class MeasureShapesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyStores() {
        // Deletes the stored measurements one id at a time, then every shape info returned by the
        // query with all arguments null, and clears waypoints through WaypointsTest, so the counts
        // asserted later start from zero.
        MeasurementStore m = MeasurementStore.Companion.getInstance(app);
        for (Overlay o : m.getMeasurements()) m.deleteMeasurements(new Long[]{o.getId()});
        ShapeStore.Companion.getInstance(app).deleteShapeInfos(ShapeStore.Companion.getInstance(app).queryShapeInfos(null, null, null, null));
        new WaypointsTest().noStoredWaypoints();
    }

    /** The billing stand-in answers unpaid; a test buys the pro version by setting the app's licence check. */
    static void setPaid(boolean paid) throws Exception {
        // setAccessible lets the test write the field whatever its access modifier; passing null
        // as the target means it is a static field.
        java.lang.reflect.Field f = AppUtils.class.getDeclaredField("licenseChecked");
        f.setAccessible(true);
        f.set(null, paid);
    }

    @After
    public void unpaid() throws Exception {
        // Reset after every test, because a static field would otherwise carry paid status into
        // later tests run in the same JVM.
        setPaid(false);
    }

    /**
     * Takes the next started intent for cls from OfflineMapsTest, fails with the class name if
     * there is none, and builds, starts and shows that activity.
     */
    private static <T extends Activity> T open(Class<T> cls) throws Exception {
        Intent next = OfflineMapsTest.nextStarted(cls);
        assertNotNull(cls.getName(), next);
        return Robolectric.buildActivity(cls, next).setup().visible().get();
    }

    /**
     * Breadth-first search of the window's view tree for the first ActionBarContextView, the bar
     * of an active action mode. Returns its title as a string, or null when no such bar exists;
     * the tests read measured distances and areas from this title.
     */
    private static String modeTitle(Activity a) {
        View v = a.getWindow().getDecorView();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(v);
        while (!views.isEmpty()) {
            v = views.poll();
            if (v instanceof ActionBarContextView) return String.valueOf(((ActionBarContextView) v).getTitle());
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }

    /** The map in measuring mode, as the waypoint list's "measure" opens it for two waypoints. */
    private AustraliaMapsActivity measureTwoWaypoints(boolean fromList) throws Exception {
        // Both waypoints are stored with the current time, at -25.3444, 131.0369 and -25.3000,
        // 130.7333.
        WaypointStore wps = WaypointStore.Companion.getOrCreate(app);
        long uluru = wps.saveWaypoint(new geo.Waypoint("Uluru", -25.3444, 131.0369, System.currentTimeMillis()));
        long kata = wps.saveWaypoint(new geo.Waypoint("Kata Tjuta", -25.3000, 130.7333, System.currentTimeMillis()));
        // The map is opened first on both paths. With fromList false, a second map is built from
        // an ACTION_VIEW intent that carries measure_wps and both ids.
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        if (!fromList) {
            Intent i = new Intent(app, AustraliaMapsActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("com.miberen.view.what", "measure_wps").putExtra("wps_ids", new long[]{uluru, kata});
            return Robolectric.buildActivity(AustraliaMapsActivity.class, i).setup().visible().get();
        }
        // On the list path, a long click on Uluru starts selection and a plain click adds Kata
        // Tjuta. The wait covers the rows loading, and the map that the measure item starts is
        // then taken with open.
        WaypointListActivity list = WaypointsTest.openWaypointList(map);
        assertTrue(WaypointsTest.await(() -> WaypointsTest.rowShowing(list.getRecyclerView(), "Kata Tjuta") != null));
        WaypointsTest.rowShowing(list.getRecyclerView(), "Uluru").performLongClick();
        WaypointsTest.rowShowing(list.getRecyclerView(), "Kata Tjuta").performClick();
        ShadowLooper.idleMainLooper();
        list.getActionMode().getMenu().performIdentifierAction(211, 0); // measure
        return open(AustraliaMapsActivity.class);
    }

    private static StoredMeasurementsActivity storedMeasurements(AustraliaMapsActivity measuring) throws Exception {
        // Item 4 of the measuring mode opens the stored list. The wait covers the adapter being
        // set and at least one row being laid out.
        TracksTest.actionModeItem(measuring, 4);
        StoredMeasurementsActivity stored = open(StoredMeasurementsActivity.class);
        RecyclerView rows = stored.findViewById(R.id.recycler_view);
        assertTrue(OfflineMapsTest.waitFor(() -> rows.getAdapter() != null && rows.getChildCount() > 0));
        return stored;
    }

    private static View firstRow(StoredMeasurementsActivity stored) {
        RecyclerView rows = stored.findViewById(R.id.recycler_view);
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind its rows,
        // so child 0 exists and reflects the current data each time this is called.
        rows.measure(1080, 1920);
        rows.layout(0, 0, 1080, 1920);
        return rows.getChildAt(0);
    }

    /** Runs the list's export (5) or share (4) action and gives the button of the dialog it opens. */
    private static View pickerButton(StoredMeasurementsActivity stored, int action) {
        // Among the fragments, the last ItemPickerFragment that still has a dialog wins, so a
        // picker left over from an earlier action whose dialog is gone is skipped.
        TracksTest.actionModeItem(stored, action);
        app.ui.ItemPickerFragment picker = null;
        for (Object f : stored.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.ui.ItemPickerFragment && ((app.ui.ItemPickerFragment) f).getDialog() != null) picker = (app.ui.ItemPickerFragment) f;
        }
        return picker.requireView().findViewById(ResourceIds.btShare);
    }

    @Test
    public void areaMeasuredOnTheMapIsStoredListedExportedSharedShownRenamedAndDeleted() throws Exception {
        AustraliaMapsActivity measuring = measureTwoWaypoints(true);
        // An active waypoint editor shows the map opened in measuring mode, and with two points
        // the title matches a distance of 30 to 39 km.
        assertTrue(measuring.getInteractionController().getWaypointEditor().isActive());
        String twoPoints = modeTitle(measuring);
        assertTrue(twoPoints, twoPoints.matches("3\\d(\\.\\d+)? km"));  // Uluru to Kata Tjuta, about 31 km

        // a tap on the map adds a third point; the mode then measures the area
        ScreenTileMapView2 view = measuring.getMapView();
        // Zoom 11 centred at -25.60, 130.90, south of both waypoints, so a tap at the view centre
        // adds a third point off the line between them and the triangle has an area.
        view.setZoomLevel(11);
        view.centerOn(-25.60, 130.90);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the centre form a tap; the looper then advances 500 ms
        // so that any delayed tap handling fires.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // With three points the title is still in km, but it must differ from the two-point value.
        assertTrue(modeTitle(measuring).matches("\\d+(\\.\\d+)? km") && !twoPoints.equals(modeTitle(measuring)));
        TracksTest.actionModeItem(measuring, 1); // area
        String area = modeTitle(measuring);
        // The area may be given in either km² or ha.
        assertTrue(area, area.contains("km²") || area.contains("ha"));
        TracksTest.actionModeItem(measuring, 3); // save
        MeasurementStore store = MeasurementStore.Companion.getInstance(app);
        List<Overlay> saved = store.getMeasurements();
        // Item 3 saved exactly one measurement: its count field holds the AREA kind's code and its
        // polygon holds the three points.
        assertEquals(1, saved.size());
        assertEquals(Overlay.OverlayKind.AREA.getCode(), saved.get(0).getCount());
        assertEquals(3, saved.get(0).getPolygon().size());

        // the stored measurements list it
        StoredMeasurementsActivity stored = storedMeasurements(measuring);
        // The first row's name must equal the stored name; the row is then clicked before the
        // list's actions run.
        assertEquals(saved.get(0).getName(), ((TextView) firstRow(stored).findViewById(R.id.tv_name)).getText().toString());
        firstRow(stored).performClick();
        ShadowLooper.idleMainLooper();

        // export: a KML polygon; share: the KML file offered to other apps
        pickerButton(stored, 5).performClick();
        // once written, the exported file's info shows (closed as the user would)
        assertTrue(OfflineMapsTest.waitFor(() -> stored.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof app.ui.FileInfoDialog)));
        // Exactly one .kml file must be in the waypoints directory, and it must contain a Polygon
        // element because the measurement is an area.
        File[] kml = AppUtils.INSTANCE.getWaypointsDir(app).listFiles((d, n) -> n.endsWith(".kml"));
        assertEquals(1, kml.length);
        assertTrue(new String(Files.readAllBytes(kml[0].toPath()), "UTF-8").contains("<Polygon>"));
        // The file info dialog is dismissed, so the next pickerButton call finds the share picker
        // rather than something left on top.
        for (androidx.fragment.app.Fragment f : stored.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.ui.FileInfoDialog) ((DialogFragment) f).dismiss();
        }
        ShadowLooper.idleMainLooper();
        pickerButton(stored, 4).performClick();
        // The one-element array lets the lambda keep the intent it polled. The chooser's
        // EXTRA_INTENT holds the ACTION_SEND, whose stream must end in .kml.
        Intent[] chooser = {null};
        assertTrue(OfflineMapsTest.waitFor(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith(".kml"));

        // show on map: the map measures it again, where it was measured
        TracksTest.actionModeItem(stored, 1);
        // Item 1 opens a map whose mode title must equal the area text read before saving, and
        // whose centre latitude must be within 0.01 of the stored getValue.
        AustraliaMapsActivity shown = open(AustraliaMapsActivity.class);
        assertEquals(area, modeTitle(shown));
        assertEquals(saved.get(0).getValue(), shown.getMapView().getMapCenter().getLatitude(), 0.01);

        // rename
        TracksTest.actionModeItem(stored, 3);
        // Item 3 opens the rename dialog: the name field is filled and the positive button
        // pressed, then the wait requires both the store and the first row to show the new name.
        DialogFragment dlg = WaypointsTest.dialogOf(stored);
        ((TextView) dlg.getDialog().findViewById(ResourceIds.etName)).setText("Olgas walk");
        ((AlertDialog) dlg.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(OfflineMapsTest.waitFor(() -> "Olgas walk".equals(store.getMeasurements().get(0).getName())
            && "Olgas walk".contentEquals(((TextView) firstRow(stored).findViewById(R.id.tv_name)).getText())));

        // delete after confirming
        firstRow(stored).performClick();
        ShadowLooper.idleMainLooper();
        // After another row click, item 2 asks for confirmation; once it is accepted, the store
        // must be empty and the list's empty view visible.
        TracksTest.actionModeItem(stored, 2);
        dlg = WaypointsTest.dialogOf(stored);
        ((AlertDialog) dlg.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, store.countMeasurements());
        assertEquals(View.VISIBLE, stored.findViewById(R.id.empty_view).getVisibility());
    }

    /**
     * Scans every adapter entry of the drawer list, each a DrawerItem, for one whose getId equals
     * id; the tests pass 16 for the shapes entry.
     */
    private static boolean drawerHas(AustraliaMapsActivity map, int id) {
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavigationDrawerFragment.DrawerItem) list.getAdapter().getItem(i)).getId() == id) return true;
        }
        return false;
    }

    @Test
    public void shapesArePremiumOnlyAMeasurementSavedAsShapeIsListedWithItsDetails() throws Exception {
        // free: no "Shapes" in the drawer, no "save as shape" for a measurement
        AustraliaMapsActivity measuring = measureTwoWaypoints(false);
        // Free user: the drawer has no entry 16, item 3 saves the measurement, and item 6 on the
        // stored row must leave the shape store empty.
        assertFalse(drawerHas(measuring, 16));
        TracksTest.actionModeItem(measuring, 3);
        StoredMeasurementsActivity stored = storedMeasurements(measuring);
        firstRow(stored).performClick();
        ShadowLooper.idleMainLooper();
        TracksTest.actionModeItem(stored, 6);
        assertEquals(0, ShapeStore.Companion.getInstance(app).countShapes());

        // paid: the measurement becomes a shape, listed in the shape list the drawer opens
        setPaid(true);
        // After setPaid(true), the stored list is opened again from the same measuring map. Item 6
        // must now finish the list, and the shape grid it starts is consumed by open.
        stored = storedMeasurements(measuring);
        firstRow(stored).performClick();
        ShadowLooper.idleMainLooper();
        TracksTest.actionModeItem(stored, 6);
        assertTrue(stored.isFinishing());
        open(ShapeGridViewFragmentActivity.class);
        // A fresh map must now offer entry 16; clicking it opens the grid, where the single shape
        // must carry the measurements string as its name.
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        assertTrue(drawerHas(map, 16));
        DrawerTest.click(map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList), 16);
        ShapeGridViewFragmentActivity shapes = open(ShapeGridViewFragmentActivity.class);
        openShape(shapes, app.getString(R.string.measurements));
    }

    /** Taps the shape of the given name in the grid and checks its details screen. */
    private static ShapeDetailsActivity openShape(ShapeGridViewFragmentActivity shapes, String name) throws Exception {
        // Waits until the grid adapter holds exactly one item and builds its cell directly from
        // the adapter to check the title. It then clicks position 0 and requires the name to
        // appear somewhere on the details screen that the click starts.
        GridView grid = shapes.findViewById(android.R.id.list);
        assertTrue(OfflineMapsTest.waitFor(() -> grid.getAdapter().getCount() == 1));
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(name, ((TextView) cell.findViewById(android.R.id.text1)).getText().toString());
        grid.performItemClick(cell, 0, 0);
        ShapeDetailsActivity details = open(ShapeDetailsActivity.class);
        assertNotNull(OfflineMapsTest.findByText(details.getWindow().getDecorView(), name));
        return details;
    }

    /**
     * Pays, opens the shape grid through the drawer and presses menu item 1. The
     * ACTION_OPEN_DOCUMENT intent this starts is answered with RESULT_OK and a file Uri for
     * content written as UTF-8 into the app's files directory, as a user's pick would be.
     */
    private ShapeGridViewFragmentActivity importFile(String name, String content) throws Exception {
        setPaid(true);
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        DrawerTest.click(map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList), 16);
        ShapeGridViewFragmentActivity shapes = open(ShapeGridViewFragmentActivity.class);
        assertTrue(shadowOf(shapes).clickMenuItem(1)); // import
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        shadowOf(shapes).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return shapes;
    }

    @Test
    public void geoJsonFileIsConvertedByTheServiceAndImportedAsAShape() throws Exception {
        // A Feature whose LineString holds three positions, longitude first as GeoJSON orders
        // them: latitudes -33.86 to -33.87, longitudes 151.21 to 151.23.
        ShapeGridViewFragmentActivity shapes = importFile("walk.geojson", "{\"type\":\"Feature\",\"properties\":{\"title\":\"Walk\"},"
            + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[151.21,-33.86],[151.22,-33.87],[151.23,-33.86]]}}");
        // The expected name is walk, matching the file name rather than the Walk title in the
        // properties.
        ShapeDetailsActivity details = openShape(shapes, "walk");
        assertTrue(OfflineMapsTest.waitFor(() -> details.findViewById(ResourceIds.lv_paths) != null));
        // One path for the single LineString; the bounds text runs from -33.87 (33.8700° S) to
        // -33.86, then from 151.21 to 151.23 E.
        assertEquals("1", String.valueOf(((com.miberen.mapapp.view.InlineLabelAndValueView) details.findViewById(ResourceIds.lv_paths)).getValueText()));
        // the bounds, south - north then west - east
        assertEquals("33.8700\u00b0 S - 33.8600\u00b0 S 151.2100\u00b0 E - 151.2300\u00b0 E", String.valueOf(((com.miberen.mapapp.view.LabelAndValueView) details.findViewById(ResourceIds.lv_bounds)).getValueText()));
        TimedTrackPoint shape = ShapeStore.Companion.getInstance(app).queryShapeInfos(null, null, null, null).get(0);
        // -33.865 is the midpoint of -33.86 and -33.87, and the stored location must lie within
        // 0.001 of it.
        assertEquals(-33.865, shape.getLocation().getLatitude(), 0.001);
    }

    @Test
    public void aFileThatIsNotGeoJsonIsRefusedByTheServiceAndNothingIsImported() throws Exception {
        ShapeGridViewFragmentActivity shapes = importFile("notes.txt", "not a shape");
        // Refusal shows as a toast whose text contains 415, and the shape store must stay empty.
        assertTrue(OfflineMapsTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("415"));
        assertEquals(0, ShapeStore.Companion.getInstance(app).countShapes());
    }
}
