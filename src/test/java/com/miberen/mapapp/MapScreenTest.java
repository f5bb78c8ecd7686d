package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import standin.StandInServer;

/** The map screen, reached from the launcher: it fetches the base layer's tiles, its zoom controls zoom and a drag pans it. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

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

    @Test
    public void mapLoadsTilesZoomsAndPans() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp();
        StandInServer server = Device.outsideHosts();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MapAppStartActivity2.class, launch).setup();
        Intent next = StartTest.nextStarted();
        assertNotNull(next);
        AustraliaMapsActivity map = Robolectric.buildActivity(AustraliaMapsActivity.class, next).setup().visible().get();
        ScreenTileMapView2 view = map.getMapView();
        assertNotNull(view.getTiledMapLayer());
        int zoom = view.getZoomLevel();
        assertTrue(tileRequested(server, zoom));

        map.findViewById(IdRes.zoomIn).performClick();
        assertEquals(zoom + 1, view.getZoomLevel());
        assertTrue(tileRequested(server, zoom + 1));

        double lon = view.getMapCenter().getLongitude();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        for (int x = 230; x >= 50; x -= 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 50, 200, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(view.getMapCenter().getLongitude() > lon);
    }
}
