/*
 * Robolectric tests that walk from the map screen to About, the system check, the licences page
 * and the GPS diagnostics. Each step reads the intent the previous screen started with
 * getNextStartedActivity. It then builds that activity itself from the intent, because Robolectric
 * records started activities but does not launch them. The main looper is idled after each user
 * action so that posted work has run before anything is checked.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** About, reached from the drawer's header, and the system check it opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void drawerHeaderOpensAboutWhoseMenuRunsTheSystemCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        View header = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerHeader);
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at 10,10 inside the header is dispatched. The assertions below
        // require that this alone starts About.
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes recorded intents one at a time in start order and returns
        // null when none is left; assertNotNull catches the case where nothing was started.
        Intent about = shadowOf(app).getNextStartedActivity();
        assertNotNull(about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The options menu item with id 16 is clicked; clickMenuItem returns false if the activity
        // did not handle it.
        assertTrue(shadowOf(screen).clickMenuItem(16));
        Intent check = shadowOf(app).getNextStartedActivity();
        assertEquals(SystemCheckActivity.class.getName(), check.getComponent().getClassName());
        SystemCheckActivity checks = Robolectric.buildActivity(SystemCheckActivity.class, check).setup().get();
        // Waits a fixed 200 rounds of 25 ms, about 5 seconds, idling the main looper each round.
        // This lets checks that finish off the main thread post their results; there is no early
        // exit.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        GridView list = checks.findViewById(android.R.id.list);
        // the app's web service (the stand-in) answers; the storage is writable
        boolean serviceChecked = false;
        // Checks are matched by simple class name. Only the two named ones must have passed; any
        // other entry in the list is ignored.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BaseSystemCheck c = (BaseSystemCheck) list.getAdapter().getItem(i);
            String name = c.getClass().getSimpleName();
            if (name.equals("AtlowebCheck") || name.equals("CacheRootPathCheck")) {
                assertTrue(name, c.getPassed());
                serviceChecked |= name.equals("AtlowebCheck");
            }
        }
        // Without this the test would also pass if AtlowebCheck were missing from the list, since
        // the loop then asserts nothing about it.
        assertTrue(serviceChecked);
    }

    /** About's "licenses" button shows the software licences page from the app's assets. */
    @Test
    public void aboutShowsTheSoftwareLicences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.license_b).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SoftwareLicensesFragmentActivity.class.getName(), next.getComponent().getClassName());
        SoftwareLicensesFragmentActivity page = Robolectric.buildActivity(SoftwareLicensesFragmentActivity.class, next).setup().get();
        android.webkit.WebView web = page.findViewById(R.id.webview);
        assertEquals("file:///android_asset/software_licenses.html", shadowOf(web).getLastLoadedUrl());
        // The recorded url alone does not prove the page exists; opening the asset throws if it is
        // missing and so fails the test.
        app.getAssets().open("software_licenses.html").close();
    }

    /** The drawer's GPS status shows the fix the location manager reports once location updates are switched on. */
    @Test
    public void gpsStatusShowsTheReportedFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the map opens.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        DrawerTest.click(map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList), 11);
        Intent next = TracksTest.started(ALocationProviderDiagnosticsActivity.class);
        ALocationProviderDiagnosticsActivity gps = Robolectric.buildActivity(ALocationProviderDiagnosticsActivity.class, next).setup().get();
        ((android.widget.CompoundButton) gps.findViewById(R.id.sw_location_updates)).setChecked(true);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(-33.8568);
        l.setLongitude(151.2153);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the GPS provider's registered listeners; the looper is
        // then idled so the view is updated.
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
        String shown = String.valueOf(((com.miberen.mapapp.view.LabelAndValueView) gps.findViewById(R.id.lav_location)).getValueText());
        // Only the digits "33" and "151" are required, so the check holds whatever coordinate
        // format or sign is shown, e.g. "-33.8568" or "33°51'".
        assertTrue(shown, shown.contains("33") && shown.contains("151"));
    }
}
