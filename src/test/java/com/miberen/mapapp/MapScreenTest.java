/*
 * Robolectric tests that drive the map screen the way a user reaches it: openMap runs the launcher
 * activity, takes the intent it started and builds AustraliaMapsActivity from that intent, and
 * each test then works on its ScreenTileMapView2. Tile loading is checked by polling the
 * StandInServer's recorded requests for a tile at a given zoom. Gestures are fed to the view as
 * synthetic MotionEvents, and overlays are checked by type and visibility. Preferences committed
 * before openMap shape the screen it builds, while those committed afterwards must take effect on
 * the view that is already open.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.preference.PreferenceManager;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import app.overlay.CompassOverlay;
import app.overlay.MapOverlay;
import app.overlay.ScaleBarOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import standin.StandInServer;

/** The map screen, reached from the launcher: it fetches the base layer's tiles, its zoom controls zoom and a drag pans it. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * Polls up to 400 times, 25 ms apart (about 10 seconds in all), draining the main looper on
     * each pass so queued work can run. Returns true as soon as any recorded request parses
     * through tileOf to an array whose first element equals zoom. Requests that tileOf gives back
     * as null are skipped, and false means no matching request appeared in time.
     */
    static boolean tileRequested(StandInServer server, int zoom) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            for (String r : server.requests) {
                int[] zxy = StandInServer.tileOf(r);
                if (zxy != null && zxy[0] == zoom) return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Starts the program as its launcher does (EULA accepted before) and opens the map screen it leads to. */
    static AustraliaMapsActivity openMap(StandInServer[] server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp();
        // The one-element array is an out parameter: the caller receives the server from
        // Device.outsideHosts in server[0] and can inspect its requests afterwards.
        server[0] = Device.outsideHosts();
        // commit writes synchronously, so the accepted flag is stored before the launcher activity
        // is built on the next lines.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MapAppStartActivity2.class, launch).setup();
        // The map is built from the exact intent the launcher started, so it sees whatever action
        // and extras the launcher put on it; a null intent fails here instead of later.
        Intent next = StartTest.nextStarted();
        assertNotNull(next);
        // visible() attaches the window, so the view has a size that the gesture tests use for
        // their coordinates and gridPixels uses for its bitmap.
        return Robolectric.buildActivity(AustraliaMapsActivity.class, next).setup().visible().get();
    }

    @Test
    public void mapLoadsTilesZoomsAndPans() throws Exception {
        StandInServer[] server = new StandInServer[1];
        AustraliaMapsActivity map = openMap(server);
        ScreenTileMapView2 view = map.getMapView();
        assertNotNull(view.getTiledMapLayer());
        // The starting zoom is read rather than assumed, and at least one tile request at that
        // level must arrive before the zoom-in click.
        int zoom = view.getZoomLevel();
        assertTrue(tileRequested(server[0], zoom));

        // One click on the zoom-in control must raise the level by exactly one and lead to tile
        // requests at the new level.
        map.findViewById(IdRes.zoomIn).performClick();
        assertEquals(zoom + 1, view.getZoomLevel());
        assertTrue(tileRequested(server[0], zoom + 1));

        // Drag from right to left: DOWN at x 250, MOVEs every 20 px from 230 down to 50 at y 200,
        // then UP at 50. Event times are t + 250 - x, so the moves fall 20, 40 … 200 ms after the
        // down and UP follows at 220, keeping time increasing.
        double lon = view.getMapCenter().getLongitude();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        for (int x = 230; x >= 50; x -= 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 50, 200, 0));
        ShadowLooper.idleMainLooper();
        // Dragging the content leftwards brings land further east under the centre, so the
        // centre's longitude must grow.
        assertTrue(view.getMapCenter().getLongitude() > lon);
    }

    /**
     * Builds one event holding a pointer for each entry of xs, all at the same y. Pointer ids are
     * the array indices 0, 1 …, so a finger keeps its id from one event to the next, and pressure
     * and size are both 1.
     */
    private static MotionEvent fingers(long down, long t, int action, float y, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        return MotionEvent.obtain(down, t, action, xs.length, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void pinchingOutZoomsIn() throws Exception {
        ScreenTileMapView2 view = openMap(new StandInServer[1]).getMapView();
        int zoom = view.getZoomLevel();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // ACTION_POINTER_DOWN with pointer index 1 placed above ACTION_POINTER_INDEX_SHIFT marks
        // the second finger going down, while the plain ACTION_DOWN before it carries only pointer
        // 0.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, cy, cx - 100));
        view.dispatchTouchEvent(fingers(t, t + 10, second, cy, cx - 100, cx + 100));
        // Ten moves push each finger a further 25 px outwards, so the gap around the view centre
        // grows from 200 px to 700 px (cx - 350 to cx + 350): a pinch out.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(fingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, cy, cx - 100 - 25 * i, cx + 100 + 25 * i));
        }
        // The second finger lifts first while both pointers are still listed, then the final
        // ACTION_UP carries only pointer 0.
        int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(fingers(t, t + 240, up, cy, cx - 350, cx + 350));
        view.dispatchTouchEvent(fingers(t, t + 250, MotionEvent.ACTION_UP, cy, cx - 350));
        ShadowLooper.idleMainLooper();
        // Only a rise is required, not a fixed number of levels.
        assertTrue(view.getZoomLevel() > zoom);
    }

    /**
     * True when any overlay of the given class is also visible; an overlay of that type that is
     * present but hidden counts as not shown, which is how the toggle tests tell on from off.
     */
    private static boolean shows(java.util.List<MapOverlay> overlays, Class<?> type) {
        for (MapOverlay o : overlays) if (type.isInstance(o) && o.isVisible()) return true;
        return false;
    }

    @Test
    public void scaleBarAlwaysAndGridWhileItsSettingIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The grid setting is committed before openMap, so the map is created with the grid on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cb_gridoverlay_enabled", true).commit();
        ScreenTileMapView2 view = openMap(new StandInServer[1]).getMapView();
        assertTrue(shows(view.getViewOverlays(), ScaleBarOverlay.class));
        assertTrue(shows(view.getMapOverlays(), CoordinateLayer.class));

        // Turning the setting off while the screen is open must hide the grid without reopening
        // the map, and the scale bar must stay shown.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cb_gridoverlay_enabled", false).commit();
        assertFalse(shows(view.getMapOverlays(), CoordinateLayer.class));
        assertTrue(shows(view.getViewOverlays(), ScaleBarOverlay.class));
    }

    /** The first start (EULA accepted) zooms the map to the app's area (showCoachMarks); the next start keeps the map as left. */
    @Test
    public void coachMarksShowOnTheFirstStartOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Unlike openMap, lic.accepted is not written, so the launcher shows its fragment tagged
        // lic, and the test accepts it with two clicks: action_next, then action_positive.
        Device.setUp();
        Device.outsideHosts();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Fragment eula = Robolectric.buildActivity(MapAppStartActivity2.class, launch).setup().get()
            .getSupportFragmentManager().findFragmentByTag("lic");
        eula.requireView().findViewById(R.id.action_next).performClick();
        eula.requireView().findViewById(R.id.action_positive).performClick();
        ActivityController<AustraliaMapsActivity> first =
            Robolectric.buildActivity(AustraliaMapsActivity.class, StartTest.nextStarted()).setup().visible();
        // The looper is drained so the first-start work posted by setup has run before the centre
        // is checked against boundsThree.
        ShadowLooper.idleMainLooper();
        ScreenTileMapView2 view = first.get().getMapView();
        assertTrue(BoundsPresets.boundsThree.contains(view.getMapCenter().getLatitude(), view.getMapCenter().getLongitude()));
        int zoom = view.getZoomLevel();
        // One zoom-in click, then pause, stop and destroy end this activity; the second start must
        // come back at exactly zoom + 1.
        first.get().findViewById(IdRes.zoomIn).performClick();
        first.pause().stop().destroy();

        // The second start runs through the launcher again with the same launch intent, and the
        // map is built from the intent that launcher starts.
        Robolectric.buildActivity(MapAppStartActivity2.class, launch).setup();
        AustraliaMapsActivity next = Robolectric.buildActivity(AustraliaMapsActivity.class, StartTest.nextStarted()).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertEquals(zoom + 1, next.getMapView().getZoomLevel());
    }

    /** The drawer's "Compass" puts the compass rose over the map and takes it off again. */
    @Test
    public void drawersCompassTogglesTheCompassRose() throws Exception {
        AustraliaMapsActivity map = openMap(new StandInServer[1]);
        // Drawer position 10 is clicked twice: the first click must show a visible CompassOverlay
        // among the view overlays, and the second must leave none visible.
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(list, 10);
        assertTrue(shows(map.getMapView().getViewOverlays(), CompassOverlay.class));
        DrawerTest.click(list, 10);
        assertFalse(shows(map.getMapView().getViewOverlays(), CompassOverlay.class));
    }

    /** Pixels of the map view drawn in the grid's line colour (every second row and column). */
    private static int gridPixels(View view) {
        // Renders the whole view into an ARGB_8888 bitmap and samples one pixel in four (every
        // second x and y). Only exact ARGB matches with the grid colour count, so blended edge
        // pixels are left out, and the count is only compared between renderings, never against a
        // fixed number.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int n = 0, line = view.getContext().getColor(R.color.def_grid_line_color);
        for (int y = 0; y < b.getHeight(); y += 2) for (int x = 0; x < b.getWidth(); x += 2) if (b.getPixel(x, y) == line) n++;
        return n;
    }

    /** The grid draws its lines over the map: the graticule, or the UTM grid when the grid type setting says UTM. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridDrawsTheTypeItsSettingNames() throws Exception {
        // NATIVE graphics mode makes the Canvas draw real pixels, which gridPixels needs in order
        // to count anything.
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("cb_gridoverlay_enabled", true).commit();
        ScreenTileMapView2 view = openMap(new StandInServer[1]).getMapView();
        // The grid overlay is fetched once and checked again after the type changes, so this same
        // instance must follow the preference.
        MapOverlay grid = view.getMapOverlays().stream().filter(o -> o instanceof CoordinateLayer).findFirst().get();
        int graticule = gridPixels(view);
        assertEquals(app.getString(R.string.graticuleLabel), grid.getLabel(app));

        // Switching to utm must change both the label and the drawing: both counts must be
        // positive and differ, which tells the two grids apart without knowing either layout.
        prefs.edit().putString("list_gridoverlay_type", "utm").commit();
        int utm = gridPixels(view);
        assertEquals(app.getString(R.string.utmGridLabel), grid.getLabel(app));
        assertTrue(graticule > 0 && utm > 0 && utm != graticule);

        // With the setting off, no sampled pixel may match the grid colour at all.
        prefs.edit().putBoolean("cb_gridoverlay_enabled", false).commit();
        assertEquals(0, gridPixels(view));
    }
}
