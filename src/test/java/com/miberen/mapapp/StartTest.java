/*
 * Robolectric tests of the launcher activity MapAppStartActivity2. Each test builds it from an
 * intent, drives the dialog it shows, and checks the next activity it starts. The flag
 * "lic.accepted" in the default shared preferences decides whether the license fragment tagged
 * "lic" comes first. nextStarted polls the application's queue of started activities while idling
 * the main looper, because the start-up finishes its work in the background; the tests use it to
 * pick up the AustraliaMapsActivity intent.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import geo.GeoPoint;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The start: the launcher shows the EULA on the first start and then opens the map screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Runs the main looper while the start-up's background work finishes; returns the activity started next. */
    static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Up to 800 rounds with 25 ms sleeps bound the wait at about 20 s. Each round first runs
        // pending main-looper tasks, so results posted back by the background work land before the
        // started queue is read.
        for (int i = 0; i < 800; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        // Null means nothing was started in time, and the callers assert on that.
        return null;
    }

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void firstStartShowsEulaAndAcceptingLeadsToTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so the license fragment is
        // already attached when it is looked up by its tag.
        ActivityController<MapAppStartActivity2> c = Robolectric.buildActivity(MapAppStartActivity2.class, launch).setup();
        Fragment eula = c.get().getSupportFragmentManager().findFragmentByTag("lic");
        assertTrue(eula instanceof LicenseDialogFragment);
        assertTrue(eula.isVisible());
        // The flag is still false before the two clicks below, and the last assertion expects it
        // true after them.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lic.accepted", false));

        // Next is clicked before the positive button. The acceptance is then checked only through
        // the started map and the stored flag.
        eula.requireView().findViewById(R.id.action_next).performClick();
        eula.requireView().findViewById(R.id.action_positive).performClick();

        Intent map = nextStarted();
        assertNotNull(map);
        assertEquals(AustraliaMapsActivity.class.getName(), map.getComponent().getClassName());
        // The "frst.strt" extra on the map's intent marks it as started right after the license
        // was accepted.
        assertTrue(map.getBooleanExtra("frst.strt", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lic.accepted", false));
    }

    @Test
    public void geoLinkOnTheFirstStartOpensTheMapCentredThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.outsideHosts();
        // setClass sends the geo view intent straight to the launcher activity instead of
        // resolving it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-33.86,151.21")).setClass(app, MapAppStartActivity2.class);
        ActivityController<MapAppStartActivity2> c = Robolectric.buildActivity(MapAppStartActivity2.class, view).setup();
        Fragment eula = c.get().getSupportFragmentManager().findFragmentByTag("lic");
        eula.requireView().findViewById(R.id.action_next).performClick();
        eula.requireView().findViewById(R.id.action_positive).performClick();

        Intent map = nextStarted();
        assertNotNull(map);
        assertTrue(map.getBooleanExtra("frst.strt", false));
        // The map is built from the very intent the launcher started, so the centre it shows comes
        // from what the launcher put there.
        AustraliaMapsActivity screen = Robolectric.buildActivity(AustraliaMapsActivity.class, map).setup().visible().get();
        ShadowLooper.idleMainLooper();
        GeoPoint at = screen.getMapView().getMapCenter();
        // The 1e-6 tolerance requires the link's own coordinates, -33.86 and 151.21.
        assertEquals(-33.86, at.getLatitude(), 1e-6);
        assertEquals(151.21, at.getLongitude(), 1e-6);
    }

    /** With the storage almost full the start warns; its OK goes on to the map. */
    @Test
    public void almostFullStorageWarnsAndOkGoesOnToTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storing the license as accepted skips its fragment, so the dialog waited for below is
        // the storage warning.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit();
        // the storage of the app's files (Robolectric keeps them in the temporary folder) is almost full
        org.robolectric.shadows.ShadowStatFs.registerStats(System.getProperty("java.io.tmpdir"), 100, 10, 10);
        // The stats registered above give 100 blocks, 10 free and 10 available, which leaves 10%
        // of the storage.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MapAppStartActivity2> c = Robolectric.buildActivity(MapAppStartActivity2.class, launch).setup();
        // The confirm dialog appears only after the start's background check, so it is polled for
        // rather than read at once.
        assertTrue(OfflineMapsTest.waitFor(() -> WaypointsTest.dialogOf(c.get()) instanceof app.ui.ConfirmDialog));
        ((android.app.AlertDialog) WaypointsTest.dialogOf(c.get()).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        Intent map = nextStarted();
        assertNotNull(map);
        assertEquals(AustraliaMapsActivity.class.getName(), map.getComponent().getClassName());
    }
}
