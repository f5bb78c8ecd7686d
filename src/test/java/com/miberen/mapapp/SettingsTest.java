/*
 * Tests of the settings screens, each driven from a running map activity. A test opens a screen
 * from a drawer entry, a popup menu or a sheet's button, and `next` turns the intent that screen
 * recorded on the shadow application into a built activity and returns its preference fragment.
 * The test then clicks or sets a preference and checks the result on the map's overlays, the route
 * or waypoint stores, a toast, or a further started intent. `next` consumes intents from the
 * application's record of started activities, so its calls must follow the order in which the
 * screens were started.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import app.bulkdownload.WaypointStore;
import app.overlay.MapOverlay;
import app.overlay.ScaleBarOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens, reached from the map's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Starts the activity that was started last, as Android would, and gives its preference fragment. */
    static PreferenceFragmentCompat next(Class<? extends FragmentActivity> expected) {
        // The intent comes from the application's shadow, not from an activity, so this works
        // whichever activity started the screen. Taking it removes it from the record, so the
        // following call sees the next started intent.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so building one from the
        // captured intent plays the system's part. `setup` runs create, start and resume, so the
        // preference fragment exists before it is looked up.
        FragmentActivity screen = Robolectric.buildActivity(expected, intent).setup().get();
        // Only screens that add their fragment under the tag "pref_frag" work here. The waypoint
        // and track style screens are looked up by view id in the tests below instead.
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentByTag("pref_frag");
    }

    @Test
    public void gridTurnedOnInTheMapSettingsShowsOnTheMap() throws Exception {
        // The one-slot array is handed to `openMap`; this test never reads it.
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        // Drawer entry 12 is clicked blindly; `next` then asserts that it started
        // `V11OptionsActivity`.
        DrawerTest.click(list, 12);
        PreferenceFragmentCompat main = next(com.miberen.mapapp.prefs.V11OptionsActivity.class);
        main.findPreference("prefscreen_map").performClick();
        PreferenceFragmentCompat mapPrefs = next(com.miberen.mapapp.prefs.V11MapZoomPreferenceActivity.class);
        // The assertion follows without idling the looper, so it expects the map's overlays to be
        // changed during this click.
        mapPrefs.findPreference("cb_gridoverlay_enabled").performClick();

        boolean grid = false;
        // The `|=` folds over every overlay, so any one visible `CoordinateLayer` passes the
        // check, whatever the overlays' order.
        for (MapOverlay o : map.getMapView().getMapOverlays()) grid |= o instanceof CoordinateLayer && o.isVisible();
        assertTrue(grid);
    }

    @Test
    public void rateTheAppOpensTheStoreListingOnce() throws Exception {
        // This is the Application the activities run in, so its shadow records the intents they
        // start.
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(list, 12);
        // The rate entry does not open the store itself: it starts `RatingForwardActivity`, and
        // building that activity is what starts the listing intent.
        next(com.miberen.mapapp.prefs.V11OptionsActivity.class).findPreference("prefscreen_app_rate").performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(RatingForwardActivity.class.getName(), rate.getComponent().getClassName());
        Robolectric.buildActivity(RatingForwardActivity.class, rate).setup();
        Intent listing = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), listing.getDataString());

        // once rated, the settings no longer offer it
        Intent again = new Intent(app, com.miberen.mapapp.prefs.V11OptionsActivity.class);
        // A fresh screen is built from a new intent, because nothing started it. For
        // `findPreference` to return null, the rating done above must carry over into this new
        // activity.
        FragmentActivity screen = Robolectric.buildActivity(com.miberen.mapapp.prefs.V11OptionsActivity.class, again).setup().get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentByTag("pref_frag");
        assertEquals(null, main.findPreference("prefscreen_app_rate"));
    }

    @Test
    public void unitsChangedInTheSettingsShowInTheScaleBar() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(list, 12);
        // The units entry opens `V11ShareWaypointsPreferenceActivity`, which `next` asserts.
        // Setting `cb_units_list` to "2" is expected to make the scale bar's labels contain "mi".
        next(com.miberen.mapapp.prefs.V11OptionsActivity.class).findPreference("prefscreen_units").performClick();
        ((ListPreference) next(com.miberen.mapapp.prefs.V11ShareWaypointsPreferenceActivity.class).findPreference("cb_units_list")).setValue("2");

        StringBuilder drawn = new StringBuilder();
        // This canvas records each string passed to `drawText`, followed by ';', so one search
        // covers every label. Other drawing still goes to the 400 by 400 bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.append(text).append(';'); }
        };
        // The scale bar is found among the view overlays and drawn straight onto the recording
        // canvas, with no pass through the view.
        for (MapOverlay o : map.getMapView().getViewOverlays())
            if (o instanceof ScaleBarOverlay) o.draw(canvas, map.getMapView(), MapOverlay.DrawTarget.MapView, null);
        // The recorded text is the failure message, so a failing run shows which labels were
        // drawn.
        assertTrue(drawn.toString(), drawn.toString().contains("mi"));
    }

    @Test
    public void navigationSettingsFromTheRouteSetupKeepTheRouteUnsavedOnStart() throws Exception {
        // The body of `RoutesTest.noRoutes` runs on a fresh instance before `planRoute`. The
        // activity is then read from the static `RoutesTest.map`.
        new RoutesTest().noRoutes();
        RoutesTest.planRoute();
        AustraliaMapsActivity map = RoutesTest.map;
        map.findViewById(R.id.bt_overflow).performClick();
        // Menu item 2 of the overflow popup is expected to open `NavigationPreferenceActivity`,
        // which `next` asserts.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        next(com.miberen.mapapp.prefs.NavigationPreferenceActivity.class).findPreference("cb_nav_save_on_start").performClick();
        // `await` polls the condition until it holds, because the start button is enabled only
        // after the planned route is ready.
        RoutesTest.await(() -> map.findViewById(R.id.bt_start).isEnabled());
        map.findViewById(R.id.bt_start).performClick();
        // The test waits for bit 2048 of the tracking service's state before counting stored
        // routes. A route saved on start would therefore already be in the database, and zero rows
        // shows the clicked setting kept it unsaved.
        RoutesTest.await(() -> (map.getTrackingService().getState() & 2048) != 0);
        assertEquals(0, app.bulkdownload.RouteDatabase.Companion.getOrCreate(map).queryRoutes(null, null, null, null).size());
    }

    @Test
    public void waypointSettingsFromTheWaypointSheetHideTheAltitudeOnTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This test starts the app through its launch intent instead of `openMap`. It sets the
        // licence flag first, and stores the waypoint first so that its id can go into the map's
        // intent.
        Device.setUp();
        Device.outsideHosts();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit();
        geo.Waypoint opera = new geo.Waypoint("Opera House", -33.8568, 151.2153, System.currentTimeMillis());
        long id = WaypointStore.Companion.getOrCreate(app).saveWaypoint(opera);
        Robolectric.buildActivity(MapAppStartActivity2.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // `StartTest.nextStarted` gives the intent that the start activity sent. The added extras
        // ask the map to show the waypoint with this id.
        Intent shown = StartTest.nextStarted().putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids").putExtra("wps_ids", new long[] {id});
        AustraliaMapsActivity map = Robolectric.buildActivity(AustraliaMapsActivity.class, shown).setup().visible().get();
        ScreenTileMapView2 view = map.getMapView();
        // Idling for a second lets the map lay out and move to the waypoint before the pixel
        // position is taken.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // One draw pass into an offscreen bitmap of the view's size runs the overlays' drawing
        // before the tap is dispatched.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        geo.PointF2 at = view.toPixel(opera, new geo.PointF2(0f, 0f));
        long t = android.os.SystemClock.uptimeMillis();
        // The tap lands 5 px above the waypoint's pixel. Down and up are 50 ms apart, well under
        // the long-press timeout, so it counts as a tap.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at.xValue(), at.yValue() - 5, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, at.xValue(), at.yValue() - 5, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The waypoint sheet is found by its type among the fragments. Only that sheet's more
        // button is clicked.
        for (androidx.fragment.app.Fragment f : map.getSupportFragmentManager().getFragments())
            if (f instanceof app.bottomsheet.WaypointInfoSheet) f.requireView().findViewById(R.id.bt_more_wp).performClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0); // Waypoints
        Intent intent = shadowOf(app).getNextStartedActivity();
        // This screen's preference fragment is looked up by the id `wpPrefsFragment`, not by
        // `next`'s tag.
        FragmentActivity screen = Robolectric.buildActivity(com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity.class, intent).setup().get();
        ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.wpPrefsFragment)).findPreference("wp.alt").performClick();
        assertEquals(false, map.getOverlayManager().getWaypointOverlay().getLabelConfig().getShowAlt());
    }

    @Test
    public void reportOfTheSystemCheckListsEachCheckWithItsResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(list, 12);
        // Menu item 5 of the settings activity opens `SystemCheckActivity`, whose intent is built
        // next.
        shadowOf(next(com.miberen.mapapp.prefs.V11OptionsActivity.class).requireActivity()).clickMenuItem(5); // system check
        SystemCheckActivity check = Robolectric.buildActivity(SystemCheckActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        android.widget.GridView checks = check.findViewById(android.R.id.list);
        // The report is requested only once no check in the grid is still in progress, so every
        // result it lists is final.
        RoutesTest.await(() -> {
            for (int i = 0; i < checks.getAdapter().getCount(); i++) {
                if (((BaseSystemCheck) checks.getAdapter().getItem(i)).getInProgress()) return false;
            }
            return true;
        });
        // the screen's menu offers the report
        android.view.Menu menu = new android.widget.PopupMenu(check, checks).getMenu();
        check.onCreateOptionsMenu(menu);
        android.view.MenuItem item = menu.findItem(3);
        assertEquals("Report", item.getTitle().toString());
        assertTrue(check.onOptionsItemSelected(item));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The report dialog is taken as the last fragment the manager holds. Its "msg" argument is
        // the report's text.
        androidx.fragment.app.Fragment dialog = check.getSupportFragmentManager().getFragments().get(check.getSupportFragmentManager().getFragments().size() - 1);
        String report = dialog.requireArguments().getString("msg");
        assertTrue(report, report.contains(" Report\n"));
        for (int i = 0; i < checks.getAdapter().getCount(); i++) {
            BaseSystemCheck c = (BaseSystemCheck) checks.getAdapter().getItem(i);
            // Each check must appear as "- ", its label's name, " : " and its passed value, in
            // that order.
            assertTrue(report, report.contains("- " + c.getLabel().getName() + " : " + c.getPassed()));
        }
    }

    @Test
    public void cacheRootOfTheMainSettingsListsTheStorageAndRefusesTheCurrentOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(list, 12);
        PreferenceFragmentCompat main = next(com.miberen.mapapp.prefs.V11OptionsActivity.class);
        // The `tileCacheRoot` entry opens a dialog fragment tagged "dialog". Idling the looper
        // lets that transaction commit before the dialog is looked up.
        main.findPreference("tileCacheRoot").performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment dlg = (androidx.fragment.app.DialogFragment) main.getParentFragmentManager().findFragmentByTag("dialog");
        ListView roots = dlg.requireView().findViewById(android.R.id.list);
        // The list's adapter is set after the dialog shows, so the test waits for it before
        // reading items.
        RoutesTest.await(() -> roots.getAdapter() != null);
        // The first item must be the app's current root storage directory, marked as selected.
        StorageLocator.Volume current = (StorageLocator.Volume) roots.getAdapter().getItem(0);
        assertEquals(AppUtils.INSTANCE.getRootStorageDir(app).getAbsolutePath(), current.getFile().getAbsolutePath());
        assertTrue(current.getSelected());
        // Picking the current location must only show the toast. No confirmation fragment tagged
        // "dlg" may be added.
        roots.performItemClick(roots.getAdapter().getView(0, null, roots), 0, 0);
        assertEquals("This location is currently set", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, main.getParentFragmentManager().findFragmentByTag("dlg")); // no confirmation
    }

    @Test
    public void markerSettingsFromThePointSheetLookUpTheHeightOfTheNextPoint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // With "" as the text, `longPress` returns as soon as the sheet's view is found, because
        // every string contains "". Before the setting changes, the elevation view is GONE.
        android.widget.TextView elevation = SearchTest.longPress(map, -25.30, 131.00, R.id.tvElevation, "");
        assertEquals(android.view.View.GONE, elevation.getVisibility());
        for (androidx.fragment.app.Fragment f : map.getSupportFragmentManager().getFragments())
            if (f instanceof app.bottomsheet.FeatureInfoFragment) f.requireView().findViewById(ResourceIds.btMore).performClick();
        // Menu item 1 of the point sheet's popup starts `V11MapWaypointsPreferenceActivity`, built
        // from the captured intent.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0); // Settings
        Intent intent = shadowOf(app).getNextStartedActivity();
        FragmentActivity screen = Robolectric.buildActivity(com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity.class, intent).setup().get();
        ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.wpPrefsFragment)).findPreference("mrkr.fetch_height").performClick();
        // The second long press at the same point waits for "863", which shows that the clicked
        // setting made the next point look up its height.
        assertEquals("Elevation: 863 m", SearchTest.longPress(map, -25.30, 131.00, R.id.tvElevation, "863").getText().toString());
    }

    @Test
    public void trackStyleFromTheTrackSheetColoursTheTrackOnTheMap() throws Exception {
        // `TracksTest.shownOnMap` gives a map whose track sheet is tagged "bottom_sheet_frag".
        AustraliaMapsActivity map = TracksTest.shownOnMap();
        map.getSupportFragmentManager().findFragmentByTag("bottom_sheet_frag").requireView().findViewById(ResourceIds.btMore).performClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(8, 0); // Style
        FragmentActivity style = Robolectric.buildActivity(com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity.class,
            TracksTest.started(com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity.class)).setup().visible().get();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) style.getSupportFragmentManager().findFragmentById(R.id.trackStylePrefsFragment);
        prefs.findPreference("pref_track_style_color").performClick();
        // Idling lets the colour picker dialog be added before it is searched for among the
        // fragments.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.view.View palette = null;
        for (androidx.fragment.app.Fragment f : prefs.getParentFragmentManager().getFragments())
            if (f instanceof com.miberen.mapapp.ui.ColorPickerDialog) palette = f.requireView().findViewById(ResourceIds.color_palette_view);
        app.overlay.TrackOverlay tracks = map.getOverlayManager().getTrackOverlay();
        long id = tracks.getTrackIds().get(0);
        // The track's colour before the change is kept, to show the new colour differs and that
        // the old one is no longer drawn.
        int before = tracks.getTrackColor(id);
        long t = android.os.SystemClock.uptimeMillis();
        // Only an `ACTION_UP` at the palette's centre is sent, so the picker must act on the up
        // event alone.
        palette.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, palette.getWidth() / 2f, palette.getHeight() / 2f, 0));
        // The stored colour is read with `before` as the default, so an unwritten setting reads
        // back as the old colour and fails the next check.
        int chosen = androidx.preference.PreferenceManager.getDefaultSharedPreferences(map).getInt("pref_track_style_color", before);
        assertTrue(chosen != before);
        assertEquals(chosen, tracks.getTrackColor(id)); // as the sheet's legend shows it
        java.util.Set<Integer> lineColours = new java.util.HashSet<>();
        // This canvas collects the paint colour of every path and line call. The track must be
        // drawn in the chosen colour and never in the old one.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override public void drawPath(android.graphics.Path path, Paint paint) { lineColours.add(paint.getColor()); }
            @Override public void drawLines(float[] pts, int offset, int count, Paint paint) { lineColours.add(paint.getColor()); }
            @Override public void drawLines(float[] pts, Paint paint) { lineColours.add(paint.getColor()); }
            @Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) { lineColours.add(paint.getColor()); }
        };
        tracks.draw(canvas, map.getMapView(), MapOverlay.DrawTarget.MapView, null);
        assertTrue(lineColours.toString(), lineColours.contains(chosen) && !lineColours.contains(before));
    }

    /**
     * The `sw600dp` qualifier makes Robolectric pick resources for a screen at least 600 dp wide.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void dataProtectionOfTheTabletSettingsShowsThePrivacyPolicy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(list, 12);
        next(com.miberen.mapapp.prefs.V11OptionsActivity.class).findPreference("pkey_dataprotection").performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyPolicyFragmentActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyPolicyFragmentActivity page = Robolectric.buildActivity(PrivacyPolicyFragmentActivity.class, intent).setup().get();
        // The policy page is expected to load the bundled asset `privacy_policy.html`. The shadow
        // records the last URL the web view loaded.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void languageChosenInTheMainSettingsRecreatesTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(list, 12);
        // The controller is kept because after a recreation its `get` returns the new activity.
        // The check below compares against that.
        org.robolectric.android.controller.ActivityController<com.miberen.mapapp.prefs.V11OptionsActivity> settings =
            Robolectric.buildActivity(com.miberen.mapapp.prefs.V11OptionsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        FragmentActivity before = settings.get();
        ((ListPreference) ((PreferenceFragmentCompat) before.getSupportFragmentManager().findFragmentByTag("pref_frag"))
            .findPreference("cb_custom_locale")).setValue("en");
        // Idling runs the recreation that the locale change posted, so the activity held by the
        // controller is replaced.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(settings.get() != before);
    }
}
