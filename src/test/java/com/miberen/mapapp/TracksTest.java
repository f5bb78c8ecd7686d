package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import app.bulkdownload.TrackRepository;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** Tracks: recorded from the map's action bar with the locations Android's location manager reports. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    /** A walk north in Sydney: one location every 10 s, about 111 m apart. */
    static final double[][] WALK = {{-33.870, 151.210}, {-33.869, 151.210}, {-33.868, 151.210}, {-33.867, 151.210}};

    /** Feeds the walk through the location manager, as the GPS would. */
    static void walk() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        long t = System.currentTimeMillis();
        for (int i = 0; i < WALK.length; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(WALK[i][0]);
            l.setLongitude(WALK[i][1]);
            l.setAccuracy(5f);
            l.setTime(t + i * 10_000L);
            l.setElapsedRealtimeNanos((i + 1) * 10_000_000_000L);
            lm.simulateLocation(l);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the map, grants the location permissions as the user would, and starts recording from the action bar. */
    static AustraliaMapsActivity startRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(map).clickMenuItem(160901);
        ShadowLooper.idleMainLooper();
        return map;
    }

    @Test
    public void recordsTheLocationsFromTheMapsActionBar() throws Exception {
        startRecording();
        walk();
        List<?> points = TrackRepository.Companion.getInstance(RuntimeEnvironment.getApplication()).getTrackPoints(64558L);
        assertEquals(WALK.length, points.size());
    }
}
