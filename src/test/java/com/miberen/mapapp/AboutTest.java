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
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertNotNull(about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(shadowOf(screen).clickMenuItem(16));
        Intent check = shadowOf(app).getNextStartedActivity();
        assertEquals(SystemCheckActivity.class.getName(), check.getComponent().getClassName());
        SystemCheckActivity checks = Robolectric.buildActivity(SystemCheckActivity.class, check).setup().get();
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        GridView list = checks.findViewById(android.R.id.list);
        // the app's web service (the stand-in) answers; the storage is writable
        boolean serviceChecked = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BaseSystemCheck c = (BaseSystemCheck) list.getAdapter().getItem(i);
            String name = c.getClass().getSimpleName();
            if (name.equals("AtlowebCheck") || name.equals("CacheRootPathCheck")) {
                assertTrue(name, c.getPassed());
                serviceChecked |= name.equals("AtlowebCheck");
            }
        }
        assertTrue(serviceChecked);
    }
}
