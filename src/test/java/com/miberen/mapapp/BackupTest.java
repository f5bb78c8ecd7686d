/*
 * Drives the settings' backup restore end to end under Robolectric. backup() packs a meta.inf JSON
 * text and database files into a zip in the app's files directory. restoreFrom() walks from the
 * map's drawer to the settings, taps the restore preference and hands that zip to the screen as
 * the file picker's result. The test then reads each outcome from the fragment tagged "dialog"
 * and, after the restart, straight from the restored SQLite files with first(). The paid flag set
 * through MeasureShapesTest.setPaid is static state shared with other tests, so the @After method
 * clears it again.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import app.bulkdownload.TrackRepository;
import app.bulkdownload.WaypointStore;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Restoring a backup file from the settings' "Restore backup" (pro version only). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Runs after each test, whether it passed or failed, so the paid state switched on inside the
     * test does not carry over into later tests of the same run.
     */
    @After
    public void unpaid() throws Exception {
        MeasureShapesTest.setPaid(false);
    }

    /**
     * Gives the restore's background work about 1.2 s of wall time (60 rounds of 20 ms) and drains
     * the main looper each round, so results posted back from worker threads get handled. The wait
     * is a fixed count, not a condition, so work that takes longer is not waited for.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Writes a backup zip with the given meta.inf text and database files. */
    private static File backup(String meta, File... dbs) throws Exception {
        // The .atlbackup extension is the one the picker in restoreFrom is asserted to ask for;
        // each call reuses the name and so overwrites the previous zip.
        File zip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "test.atlbackup");
        // Closing the stream through try-with-resources writes the zip's central directory,
        // without which the file could not be read back as a zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // meta.inf comes first, then each database under its bare file name (for example
            // waypoints.db) with no directory part.
            out.putNextEntry(new ZipEntry("meta.inf"));
            out.write(meta.getBytes("UTF-8"));
            for (File db : dbs) {
                out.putNextEntry(new ZipEntry(db.getName()));
                out.write(Files.readAllBytes(db.toPath()));
            }
        }
        return zip;
    }

    /** Opens the main settings from the drawer, taps "Restore backup" and picks [file] in the file browser. */
    private static RestoreActivity restoreFrom(File file) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // openMap fills the one-element array it is given; this caller does not use what it puts
        // there.
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        ListView list = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        // Drawer id 12 is the entry that DrawerTest maps to the settings screen.
        DrawerTest.click(list, 12);
        // Robolectric only records started activities, so each next screen is taken from the
        // application's queue and built by hand with setup() (create, start, resume); the same
        // pattern follows for the restore screen and the picker.
        Intent prefs = shadowOf(app).getNextStartedActivity();
        FragmentActivity settings = Robolectric.buildActivity(com.miberen.mapapp.prefs.V11OptionsActivity.class, prefs).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("pref_frag"))
            .findPreference("prefs_restore").performClick();
        // Clicking the preference only queues the intent, and it must name RestoreActivity.
        Intent restore = shadowOf(app).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), restore.getComponent().getClassName());
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class, restore).setup().get();
        screen.findViewById(R.id.bt_pick_file).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        // The screen tells the file browser which extension to offer through this extra.
        assertEquals(".atlbackup", pick.getStringExtra("de.miberen.tilemapview.util.FILEEXT"));
        // Answers the picker with RESULT_OK and the file's Uri, as if the user had chosen it; the
        // screen then reads the backup in the background, which is why idle() follows.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return screen;
    }

    /**
     * Opens the file read-only and returns column 0 of the first row; the assertion makes an empty
     * table fail here instead of returning nothing, and both the database and the cursor are
     * closed by the try.
     */
    private static String first(File db, String sql) {
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery(sql, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /**
     * Looks the "dialog" fragment up anew on each call, so after a button click it returns
     * whichever dialog now holds that tag (first the confirmation, then the done message).
     */
    private static AlertDialog dialog(RestoreActivity screen) {
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void backupRestoresItsWaypointsAndTracksABrokenOneIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // unpaid, the settings offer no restore
        FragmentActivity free = Robolectric.buildActivity(com.miberen.mapapp.prefs.V11OptionsActivity.class).setup().get();
        // Checked before setPaid(true): in the free version the preference is left out, so
        // findPreference gives null.
        assertNull(((PreferenceFragmentCompat) free.getSupportFragmentManager().findFragmentByTag("pref_frag")).findPreference("prefs_restore"));
        MeasureShapesTest.setPaid(true);
        // a broken backup is refused with its message
        RestoreActivity refused = restoreFrom(backup("{\"package\":\"com.miberen.australia\"}"));
        AlertDialog error = dialog(refused);
        assertEquals("No value for app_name",
            ((android.widget.TextView) error.findViewById(android.R.id.message)).getText().toString());
        // A refused backup leaves the restore button disabled, and the error dialog's OK closes
        // the screen.
        assertTrue(!refused.findViewById(R.id.bt_restore).isEnabled());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(refused.isFinishing());

        // Creates the data to back up: one waypoint through its store and one track row inserted
        // directly into the tracks table.
        WaypointStore.Companion.getOrCreate(app).saveWaypoint(new geo.Waypoint("Opera House", -33.8568, 151.2153, 0L));
        TrackRepository.Companion.getOrCreate(app);
        ContentValues cv = new ContentValues();
        cv.put("name", "Coast walk");
        TrackRepository.Companion.getDatabase().insert("tracks", "name", cv);
        // Both stores are closed before their files are read into the zip and before those files
        // are deleted below.
        WaypointStore.Companion.closeDatabase();
        TrackRepository.Companion.closeDatabase();
        // The counts in this meta.inf (1 waypoint, 1 track, 0 routes) match the data written just
        // above.
        File zip = backup("{\"package\":\"com.miberen.australia\",\"app_name\":\"Australia\",\"version_code\":1,"
            + "\"version_string\":\"1.0\",\"timestamp\":0,\"db_waypoints_version\":1,\"db_tracks_version\":1,"
            + "\"count_waypoints\":1,\"count_tracks\":1,\"count_routes\":0}",
            app.getDatabasePath("waypoints.db"), app.getDatabasePath("tracks.db"));
        // the app's data is gone before the restore
        assertTrue(app.deleteDatabase("waypoints.db") && app.deleteDatabase("tracks.db"));

        // With a complete meta.inf the screen shows the backup's app_name ("Australia") instead of
        // refusing it.
        RestoreActivity screen = restoreFrom(zip);
        assertEquals("Australia", ((android.widget.TextView) screen.findViewById(R.id.tv_backup_app)).getText().toString());
        // Restoring asks first: the first positive click confirms, and the same tag then holds the
        // done message checked below.
        screen.findViewById(R.id.bt_restore).performClick();
        idle();
        dialog(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.restore_done_msg),
            ((android.widget.TextView) dialog(screen).findViewById(android.R.id.message)).getText().toString());

        // OK restarts the app (ProcessPhoenix), whose stores then open the restored files
        dialog(screen).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button of the done dialog restarts the app, which shows up as the next
        // started activity.
        ShadowLooper.idleMainLooper();
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The original files were deleted before the restore, so these rows can only have come
        // back from the zip.
        assertEquals("Opera House", first(app.getDatabasePath("waypoints.db"), "SELECT name FROM waypoints"));
        assertEquals("Coast walk", first(app.getDatabasePath("tracks.db"), "SELECT name FROM tracks"));
    }
}
