package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import app.overlay.MapOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens, reached from the map's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Starts the activity that was started last, as Android would, and gives its preference fragment. */
    private static PreferenceFragmentCompat next(Class<? extends FragmentActivity> expected) {
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        FragmentActivity screen = Robolectric.buildActivity(expected, intent).setup().get();
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentByTag("pref_frag");
    }

    @Test
    public void gridTurnedOnInTheMapSettingsShowsOnTheMap() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(list, 12);
        PreferenceFragmentCompat main = next(com.miberen.mapapp.prefs.V11OptionsActivity.class);
        main.findPreference("prefscreen_map").performClick();
        PreferenceFragmentCompat mapPrefs = next(com.miberen.mapapp.prefs.V11MapZoomPreferenceActivity.class);
        mapPrefs.findPreference("cb_gridoverlay_enabled").performClick();

        boolean grid = false;
        for (MapOverlay o : map.getMapView().getMapOverlays()) grid |= o instanceof CoordinateLayer && o.isVisible();
        assertTrue(grid);
    }

    @Test
    public void rateTheAppOpensTheStoreListingOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        DrawerTest.click(list, 12);
        next(com.miberen.mapapp.prefs.V11OptionsActivity.class).findPreference("prefscreen_app_rate").performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(RatingForwardActivity.class.getName(), rate.getComponent().getClassName());
        Robolectric.buildActivity(RatingForwardActivity.class, rate).setup();
        Intent listing = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), listing.getDataString());

        // once rated, the settings no longer offer it
        Intent again = new Intent(app, com.miberen.mapapp.prefs.V11OptionsActivity.class);
        FragmentActivity screen = Robolectric.buildActivity(com.miberen.mapapp.prefs.V11OptionsActivity.class, again).setup().get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentByTag("pref_frag");
        assertEquals(null, main.findPreference("prefscreen_app_rate"));
    }
}
