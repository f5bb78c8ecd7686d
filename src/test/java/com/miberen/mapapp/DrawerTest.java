/*
 * Opens the map screen and clicks navigation drawer entries by their item id, checking which
 * activity each one starts and that the activity can be set up without failing. click() is shared
 * with other test classes, which reach the settings and layers through it. A second test runs with
 * the night qualifier and reads the map's configuration.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.content.res.Configuration;
import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The map's navigation drawer: each entry opens the screen it names. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Clicks the drawer's entry of the given id. */
    static void click(ListView list, int id) {
        // Finds the adapter position whose DrawerItem has the id; when ids repeat the last match
        // wins, and when none matches pos stays -1.
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (((NavigationDrawerFragment.DrawerItem) item).getId() == id) pos = i;
        }
        // Passes the row's own view and uses the position as the id too, then idles so the click's
        // posted work, such as starting an activity, runs.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // openMap fills the one-element array; this test does not use what it puts there.
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);

        // drawer item id (offline maps, tracks, GPS status, settings) and the screen it opens
        Object[][] entries = {
            {1, CachedMapsListActivity.class.getName()},
            {3, TrackListFragmentActivity.class.getName()},
            {11, ALocationProviderDiagnosticsActivity.class.getName()},
            {12, com.miberen.mapapp.prefs.V11OptionsActivity.class.getName()},
        };
        // Each entry is clicked on the same drawer in turn; the started intent is taken off the
        // queue, checked by class name and then built with setup() so the target screen's creation
        // runs as well.
        for (Object[] entry : entries) {
            click(list, (Integer) entry[0]);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertNotNull(String.valueOf(entry[0]), next);
            assertEquals(entry[1], next.getComponent().getClassName());
            Class<? extends Activity> cls = Class.forName((String) entry[1]).asSubclass(Activity.class);
            Robolectric.buildActivity(cls, next).setup();
        }
    }

    /** On Android 15 the app's theme follows the system's night mode (ThemeHelper). */
    @Test
    @Config(qualifiers = "+night")
    public void mapFollowsTheSystemsNightMode() throws Exception {
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // Only the night bits of uiMode are compared, because the field also holds the UI mode
        // type.
        int mode = map.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        assertEquals(Configuration.UI_MODE_NIGHT_YES, mode);
    }
}
