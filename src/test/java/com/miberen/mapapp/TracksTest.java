/*
 * Robolectric tests of track recording, saving, listing, export, import and display. They are
 * driven through the map's menu items, the drawer's track list and its action mode. walk feeds
 * locations into the shadow LocationManager, and results are read back from TrackRepository and
 * RouteDatabase. The helpers chain in a fixed order: startRecording opens the map, recordAndSave
 * walks, stops and saves, listedTracks opens the list screen, and details or actionModeItem act on
 * it. The static map and screen fields carry these activities between helpers. The repository's
 * instance lives on between tests, so noTracks empties it before each one, and background work is
 * awaited by idling the main looper in polled loops.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;
import geo.TrackInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import app.bulkdownload.TrackRepository;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** Tracks: recorded from the map's action bar with the locations Android's location manager reports. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    /** A walk north in Sydney: one location every 10 s, about 111 m apart. */
    static final double[][] WALK = {{-33.870, 151.210, 20}, {-33.869, 151.210, 24}, {-33.868, 151.210, 30}, {-33.867, 151.210, 26}};

    /** The GPS's clock (elapsed realtime) of the last location fed. */
    static long elapsed;

    /** Feeds the walk through the location manager, as the GPS would. */
    static void walk() {
        // A zero shift keeps the walk at longitude 151.210.
        walk(0);
    }

    /** Feeds the walk, moved east by the given degrees. */
    static void walk(double east) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Wall-clock times start now and step by 10 s per location. The elapsed realtime below
        // steps by the same 10 s (10,000,000,000 ns).
        long t = System.currentTimeMillis();
        for (int i = 0; i < WALK.length; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(WALK[i][0]);
            l.setLongitude(WALK[i][1] + east);
            // The altitudes 20, 24, 30 and 26 m give a lowest of 20 m and a highest of 30 m, 10 m
            // climbed (4 + 6) and 4 m descended, as the details test expects.
            l.setAltitude(WALK[i][2]);
            l.setAccuracy(5f);
            // The speeds are 10, 11, 12 and 13 m/s. The 13 m/s maximum is the 46.8 km/h shown in
            // the details (13 × 3.6).
            l.setSpeed(10f + i);
            l.setTime(t + i * 10_000L);
            // elapsed is static and never reset, so it keeps rising across walks and tests. Every
            // location fed carries a later elapsed realtime than any fed before in this JVM.
            elapsed += 10_000_000_000L;
            l.setElapsedRealtimeNanos(elapsed);
            lm.simulateLocation(l);
            // Each location reaches its listeners before the next one is fed.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the map, grants the location permissions as the user would, and starts recording from the action bar. */
    static AustraliaMapsActivity startRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        // All three location permissions and the battery-optimisation exemption are set before the
        // record click, unlike the test that grants the permission only after the request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // 160901 is the action bar's record item. Later tests click it again to start each new
        // recording.
        shadowOf(map).clickMenuItem(160901);
        ShadowLooper.idleMainLooper();
        return map;
    }

    @Test
    public void recordsTheLocationsFromTheMapsActionBar() throws Exception {
        startRecording();
        walk();
        // 64558 is the id the tests read recorded-but-unsaved points under. All four walk
        // locations are expected there.
        List<?> points = TrackRepository.Companion.getInstance(RuntimeEnvironment.getApplication()).getTrackPointsForTrack(64558L);
        assertEquals(WALK.length, points.size());
    }

    /**
     * Set by recordAndSave(String) and by tests that call startRecording themselves.
     * recordAndSave(String, int), listedTracks and liveLines read it, so one of those setters must
     * run first in the same test.
     */
    static AustraliaMapsActivity map;

    /** Without the location permission the record button asks for it; granted, the recording starts (not the locating). */
    @Test
    public void recordAsksForTheLocationPermissionAndRecordsOnceGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new standin.StandInServer[1]);
        shadowOf(map).clickMenuItem(160901);
        // Without granted permissions the click records a permission request instead of recording,
        // and the request's first permission must be fine location.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result is delivered by hand, with the request's own code and permissions, so the
        // activity matches it to its request.
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        // The recording state shows that the grant carried on with the record action.
        assertEquals(TrackingService.STATE_RECORDING, map.getTrackingService().getState());
    }


    /** Each test starts without tracks or a recording: the track store's holder outlives a test in this JVM. */
    @org.junit.Before
    public void noTracks() {
        // getValue gives the holder's current instance without creating one. A test run before any
        // repository exists therefore skips the cleanup.
        TrackRepository repo = TrackRepository.Companion.getValue();
        if (repo == null) return;
        List<TrackInfo> tracks = repo.queryTracks(null, null, null);
        // One slot more than the tracks holds the unsaved-points id, so points left by an unsaved
        // recording are deleted too.
        long[] ids = new long[tracks.size() + 1];
        for (int i = 0; i < tracks.size(); i++) ids[i] = tracks.get(i).getId();
        ids[tracks.size()] = 64558L; // the recorded points not saved
        repo.deleteTracks(ids);
    }

    /** The next activity started of the given class (those started before it are passed over). */
    static Intent started(Class<?> cls) {
        Application app = RuntimeEnvironment.getApplication();
        // Intents ahead of the wanted class are taken off the queue and dropped, so a later call
        // cannot see them.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        // The test fails when the queue runs empty before a match.
        throw new AssertionError(cls.getName() + " not started");
    }

    /** Records the walk, stops from the action bar and saves under the given name in the stop dialog; returns the track's id. */
    static long recordAndSave(String name) throws Exception {
        map = startRecording();
        // An expected count of 1 relies on noTracks having emptied the store before the test.
        return recordAndSave(name, 1);
    }

    /** On the open map: records the walk, stops and saves it; returns the id of the newest of the expected count of tracks. */
    static long recordAndSave(String name, int expected) throws Exception {
        walk();
        // 160905 is the stop item. It opens the save dialog, which is read back as the latest
        // dialog.
        shadowOf(map).clickMenuItem(160905);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dlg = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(IdRes.et_name)).setText(name);
        ((TextView) dlg.findViewById(IdRes.actv_act)).setText("Walking");
        // The positive button saves with the typed name and the activity "Walking". The rename
        // test later finds "Walking" offered as a suggestion.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TrackRepository repo = TrackRepository.Companion.getInstance(RuntimeEnvironment.getApplication());
        // The save finishes in the background. Up to 200 rounds of 25 ms (about 5 s) wait until
        // the store holds exactly the expected count.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            List<TrackInfo> tracks = repo.queryTracks(null, null, null);
            // The last track of the query is taken as the newest, so the result depends on the
            // query's order.
            if (tracks.size() == expected) return tracks.get(tracks.size() - 1).getId();
            Thread.sleep(25);
        }
        throw new AssertionError("no track saved");
    }

    @Test
    public void stopDialogSavesTheTrackWithItsPoints() throws Exception {
        long id = recordAndSave("Harbour walk");
        TrackRepository repo = TrackRepository.Companion.getInstance(RuntimeEnvironment.getApplication());
        TrackInfo track = repo.getTrackById(id);
        assertEquals("Harbour walk", track.getName());
        assertEquals(WALK.length, repo.getTrackPointsForTrack(id).size());
        // Once the track is saved, no unsaved points remain.
        assertFalse(repo.hasTrackPoints());
        // Three gaps of 0.001° latitude, each about 111.2 m, sum to about 333.6 m. The 2 m
        // tolerance allows for the distance formula used.
        assertEquals(333.6, track.getLength(), 2.0);
    }

    /** Saves the walk and opens the drawer's Tracks: the list's row of the saved track. */
    static ListView trackList() throws Exception {
        recordAndSave("Harbour walk");
        return listedTracks();
    }

    /** Opens the drawer's Tracks on the map and waits for its rows. */
    static ListView listedTracks() throws Exception {
        // This needs the static map set by an earlier recording helper.
        ListView drawer = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        // Row 3 of the drawer opens the Tracks list.
        DrawerTest.click(drawer, 3);
        // The list activity is built from its started intent and kept in the static screen for
        // actionModeItem and the list tests.
        screen = Robolectric.buildActivity(TrackListFragmentActivity.class,
            started(TrackListFragmentActivity.class)).setup().visible().get();
        TrackListFragment list = null;
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            // The last TrackListFragment found is kept. If none is attached, list stays null and
            // the next line throws.
            if (f instanceof TrackListFragment) list = (TrackListFragment) f;
        }
        ListView rows = list.listView;
        // The tracks load in the background, so this waits up to about 5 s for the adapter to
        // exist and hold a row.
        for (int i = 0; i < 200 && (rows.getAdapter() == null || rows.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        return rows;
    }

    /**
     * Holds the track list activity set by listedTracks. details and the list tests act on it.
     */
    static TrackListFragmentActivity screen;

    /** Picks an item of the list's action mode (the bar shown while rows are checked), as from its overflow. */
    static void actionModeItem(android.app.Activity screen, int id) {
        // A breadth-first walk of the window's view tree, starting at the decor view.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(screen.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            // An ActionMenuView inside an ActionBarContextView is the action mode's bar, not the
            // regular action bar, so only the mode's items are reached.
            if (v instanceof androidx.appcompat.widget.ActionMenuView
                && v.getParent() instanceof androidx.appcompat.widget.ActionBarContextView) {
                ((androidx.appcompat.widget.ActionMenuView) v).getMenu().performIdentifierAction(id, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        // Finding no such bar means no row is checked.
        throw new AssertionError("no action mode");
    }

    @Test
    public void drawersTracksEntryListsTheSavedTrackWithItsLength() throws Exception {
        ListView rows = trackList();
        // noTracks and the single save leave exactly one row.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Harbour walk", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The list shows the 333.6 m walk as "333 m".
        assertEquals("333 m", ((TextView) row.findViewById(R.id.tv_length)).getText().toString());
    }

    /** Saves the walk and opens its details from the list's action mode. */
    static TrackDetailsFragmentActivity details() throws Exception {
        return details(trackList());
    }

    static TrackDetailsFragmentActivity details(ListView rows) throws Exception {
        // Clicking the first row checks it and opens the action mode that actionModeItem searches
        // for.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        // 2 is the Details item.
        actionModeItem(screen, 2); // Details, in the action mode's overflow
        ShadowLooper.idleMainLooper();
        TrackDetailsFragmentActivity details = Robolectric.buildActivity(TrackDetailsFragmentActivity.class,
            started(TrackDetailsFragmentActivity.class)).setup().visible().get();
        // Polls for up to about 5 s until the details' distance view can be found in the layout.
        for (int i = 0; i < 200 && ((TextView) details.findViewById(R.id.tv_distance)) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        return details;
    }

    @Test
    public void detailsOfTheListedTrackShowItsNameAndLength() throws Exception {
        TrackDetailsFragmentActivity details = details();
        TextView name = details.findViewById(R.id.tv_name);
        TextView distance = details.findViewById(R.id.tv_distance);
        // The view exists already, but its text fills in later, so it is polled until it is
        // non-empty.
        for (int i = 0; i < 200 && distance.getText().length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals("Harbour walk", name.getText().toString());
        assertEquals("333 m", distance.getText().toString());
    }

    @Test
    public void exportedGpxOfTheListedTrackReadsBackAsTheSameTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ListView rows = trackList();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        // 5 is the Export item.
        actionModeItem(screen, 5); // Export
        app.ui.ItemPickerFragment picker = null;
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.ui.ItemPickerFragment) picker = (app.ui.ItemPickerFragment) f;
        }
        // btShare writes the export in the picker's preselected format.
        picker.requireView().findViewById(ResourceIds.btShare).performClick(); // GPX, the first format
        java.io.File dir = AppUtils.INSTANCE.getTracksDir(app);
        java.io.File[] gpx = {};
        for (int i = 0; i < 200 && gpx.length == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            // Polls for up to about 5 s until a .gpx file appears in the tracks folder.
            gpx = dir.listFiles((d, n) -> n.endsWith(".gpx"));
        }
        assertEquals(1, gpx.length);

        // the launcher's "import" shortcut reads the file back as a second track, shown on the map
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // The empty loop above drained the earlier started intents, so nextStarted returns the map
        // started for the launcher's "import" action.
        Robolectric.buildActivity(MapAppStartActivity2.class, new Intent("import").setClass(app, MapAppStartActivity2.class)).setup();
        AustraliaMapsActivity map = Robolectric.buildActivity(AustraliaMapsActivity.class, StartTest.nextStarted()).setup().visible().get();
        // The map starts a picker activity. Its result, given here with the exported file's URI,
        // feeds the import.
        Intent pick = shadowOf(map).getNextStartedActivity();
        shadowOf(map).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(gpx[0])));
        TrackRepository repo = TrackRepository.Companion.getInstance(app);
        // Both a second track in the store and the map's track overlay must appear.
        assertTrue(OfflineMapsTest.waitFor(() -> repo.queryTracks(null, null, null).size() == 2
            && map.getOverlayManager().getTrackOverlay() != null));
        // The imported track is taken to be the one with the larger id, which relies on newer
        // tracks getting larger ids.
        long id = Math.max(repo.queryTracks(null, null, null).get(0).getId(), repo.queryTracks(null, null, null).get(1).getId());
        TrackInfo back = repo.getTrackById(id);
        assertEquals("Harbour walk", back.getName());
        assertEquals(WALK.length, repo.getTrackPointsForTrack(id).size());
        assertEquals(333.6, back.getLength(), 2.0);
        // The fourth point's latitude shows that the points came back in order.
        assertEquals(WALK[3][0], repo.getTrackPointsForTrack(id).get(3).getLatitude(), 1e-6);
    }

    /** Whether the export, which writes the file in the background, has written its closing tag. */
    private static boolean writtenToTheEnd(java.io.File gpx) {
        try {
            // The text is trimmed before the check, so whitespace or a newline after the closing
            // tag still counts.
            return new String(java.nio.file.Files.readAllBytes(gpx.toPath()), "UTF-8").trim().endsWith("</gpx>");
        } catch (java.io.IOException e) {
            // An unreadable file counts as not yet written, so the caller keeps polling.
            return false;
        }
    }

    @Test
    public void exportedGpxOfATrackNamedWithAnAmpersandReadsBackWithItsName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A bare ampersand is not allowed in XML text, so the name matches only if the export
        // escapes it and the import reads it back.
        recordAndSave("Fish & Chips");
        ListView rows = listedTracks();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        actionModeItem(screen, 5); // Export
        app.ui.ItemPickerFragment picker = (app.ui.ItemPickerFragment) screen.getSupportFragmentManager().getFragments()
            .stream().filter(x -> x instanceof app.ui.ItemPickerFragment).findFirst().get();
        picker.requireView().findViewById(ResourceIds.btShare).performClick(); // GPX, the first format
        // A one-element array of arrays lets the lambda below store the file list. A local
        // captured by a lambda must be effectively final.
        java.io.File[][] gpx = {{}};
        // Waits for exactly one .gpx file and for its closing tag, because the file can be seen
        // while it is still being written.
        assertTrue(OfflineMapsTest.waitFor(() -> (gpx[0] = AppUtils.INSTANCE.getTracksDir(app).listFiles((d, n) -> n.endsWith(".gpx"))).length == 1
            && writtenToTheEnd(gpx[0][0])));
        TrackRepository repo = TrackRepository.Companion.getInstance(app);
        // importTrack is called directly with null for its other arguments, bypassing the map and
        // the picker.
        long[] ids = repo.importTrack(app, null, android.net.Uri.fromFile(gpx[0][0]), null, null, null);
        assertEquals(1, ids.length);
        assertEquals("Fish & Chips", repo.getTrackById(ids[0]).getName());
    }

    @Test
    public void importedGpxTrackKeepsItsNameOverThoseOfItsPoints() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the track and each point carry a name. The test checks that the track's own name
        // wins over "Quay" and "Bridge".
        java.io.File gpx = WaypointsTest.write("harbour.gpx", ("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<trk><name>Harbour walk</name><trkseg><trkpt lat=\"-33.870\" lon=\"151.210\"><name>Quay</name></trkpt>"
            + "<trkpt lat=\"-33.869\" lon=\"151.210\"><name>Bridge</name></trkpt></trkseg></trk></gpx>").getBytes("UTF-8"));
        TrackRepository repo = TrackRepository.Companion.getInstance(app);
        long[] ids = repo.importTrack(app, null, android.net.Uri.fromFile(gpx), null, null, null);
        assertEquals("Harbour walk", repo.getTrackById(ids[0]).getName());
        // The two trkpt elements give two points.
        assertEquals(2, repo.getTrackPointsForTrack(ids[0]).size());
    }

    @Test
    public void theFreeVersionRecordsNoSixthTrack() throws Exception {
        recordAndSave("Walk 1");
        // Tracks 2 to 5 are each recorded on the same map and saved, waiting for counts 2, 3, 4
        // and 5 in turn.
        for (int n = 2; n <= 5; n++) {
            shadowOf(map).clickMenuItem(160901);
            ShadowLooper.idleMainLooper();
            recordAndSave("Walk " + n, n);
        }
        // The sixth record click comes after five saved tracks.
        shadowOf(map).clickMenuItem(160901);
        ShadowLooper.idleMainLooper();
        walk();
        // The walk after the sixth click left no points.
        assertFalse(TrackRepository.Companion.getInstance(RuntimeEnvironment.getApplication()).hasTrackPoints());
        boolean upgrade = false;
        for (Object f : map.getSupportFragmentManager().getFragments()) {
            // The loop ORs over all fragments, so any UpgradeDialogFragment counts.
            upgrade |= f instanceof UpgradeDialogFragment;
        }
        assertTrue(upgrade);
    }

    @Test
    public void pausedRecordingSkipsTheLocationsAndResumesInANewSegment() throws Exception {
        map = startRecording();
        walk();
        // 160904 pauses the recording, and the walk fed while paused must leave no points.
        shadowOf(map).clickMenuItem(160904); // pause
        walk();
        // Overlay 5 is cast to LiveTrackStyle. The drawing test checks the same index as the live
        // track.
        LiveTrackStyle live = (LiveTrackStyle) map.getOverlayManager().getOverlay(5);
        assertFalse(live.isRecording());
        shadowOf(map).clickMenuItem(160906); // resume
        assertTrue(live.isRecording());
        // recordAndSave walks a third time after the resume, so the saved track holds the first
        // and third walks: 2 × 4 = 8 points in 2 segments.
        long id = recordAndSave("Two walks", 1);
        TrackRepository repo = TrackRepository.Companion.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(2 * WALK.length, repo.getTrackPointsForTrack(id).size());
        // Each walk is about 333.6 m, so the service's distance should be about 667 m. The jump
        // back from -33.867 to -33.870 between the segments adds about 333 m, far beyond the 4 m
        // tolerance.
        assertEquals(2, repo.getTrackById(id).getSegmentCount());
        // the way from where the pause began to where the recording resumed is not counted
        assertEquals(2 * 333.6, map.getTrackingService().getDistanceTrack(), 4.0);
    }

    @Test
    public void startTrackrecordShortcutRecordsFromTheStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp();
        Device.outsideHosts();
        // Storing the license as accepted keeps the launcher from showing its license fragment
        // first.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // the app shortcut: its action sent to the launcher activity
        Intent shortcut = new Intent("start_trackrecord").setPackage(app.getPackageName());
        // resolveActivity finds the activity this package declares for "start_trackrecord". Its
        // result is dereferenced without a check.
        shortcut.setComponent(app.getPackageManager().resolveActivity(shortcut, 0).activityInfo.getComponentName());
        Robolectric.buildActivity(MapAppStartActivity2.class, shortcut).setup();
        // The map is built from the intent the launcher started for the shortcut.
        Robolectric.buildActivity(AustraliaMapsActivity.class, StartTest.nextStarted()).setup().visible();
        ShadowLooper.idleMainLooper();
        walk();
        // All four locations fed after the map opened are stored as unsaved points.
        List<?> points = TrackRepository.Companion.getInstance(app).getTrackPointsForTrack(64558L);
        assertEquals(WALK.length, points.size());
    }

    @Test
    public void locateMeShortcutShowsAndFollowsTheLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp();
        Device.outsideHosts();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit();
        // Only the foreground location permissions are granted here, with no battery exemption,
        // unlike the record shortcut.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent shortcut = new Intent("start_locate_me").setPackage(app.getPackageName());
        // The same resolution as for the record shortcut, here for "start_locate_me".
        shortcut.setComponent(app.getPackageManager().resolveActivity(shortcut, 0).activityInfo.getComponentName());
        Robolectric.buildActivity(MapAppStartActivity2.class, shortcut).setup();
        AustraliaMapsActivity map = Robolectric.buildActivity(AustraliaMapsActivity.class, StartTest.nextStarted()).setup().visible().get();
        ShadowLooper.idleMainLooper();
        walk();
        double[] last = WALK[WALK.length - 1];
        Location shown = map.getOverlayManager().getLocationOverlay().getLocation();
        // The location overlay holds the last walk point exactly (tolerance 1e-9).
        assertEquals(last[0], shown.getLatitude(), 1e-9);
        geo.GeoPoint center = map.getMapView().getMapCenter();
        // The map centre follows to within 1e-4° of that point.
        assertEquals(last[0], center.getLatitude(), 1e-4);
        assertEquals(last[1], center.getLongitude(), 1e-4);
        List<?> recorded = TrackRepository.Companion.getInstance(app).getTrackPointsForTrack(64558L);
        // Either no list or an empty one comes back under the unsaved id.
        assertTrue(recorded == null || recorded.isEmpty()); // located, not recorded
    }

    @Test
    public void recordingLeftUnsavedIsSavedFromTheRecoveryScreen() throws Exception {
        startRecording();
        walk();
        // the app starts again (a new service) with the recorded points still unsaved
        startRecording();
        // The second startRecording leads to the recovery screen being started, and that screen is
        // taken from the started queue.
        UnsavedTrackDataActivity unsaved = Robolectric.buildActivity(UnsavedTrackDataActivity.class,
            started(UnsavedTrackDataActivity.class)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        TextView duration = unsaved.findViewById(R.id.tv_duration);
        assertTrue(OfflineMapsTest.waitFor(() -> duration.getText().length() > 0));
        // Four locations 10 s apart span 3 × 10 s = 30,000 ms. That span is formatted with the
        // app's own formatter, so the expected text follows its format.
        assertEquals(app.util.UnitFormatter.INSTANCE.formatDurationText((WALK.length - 1) * 10_000L), duration.getText().toString());
        // The click on bt_forget_track is followed by the dialog whose positive button stores the
        // track under the typed name.
        unsaved.findViewById(R.id.bt_forget_track).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dlg = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(IdRes.et_name)).setText("Recovered walk");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TrackRepository repo = TrackRepository.Companion.getInstance(RuntimeEnvironment.getApplication());
        List<TrackInfo> tracks = repo.queryTracks(null, null, null);
        // Polls for up to about 5 s until the saved track appears.
        for (int i = 0; i < 200 && tracks.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            tracks = repo.queryTracks(null, null, null);
        }
        assertEquals("Recovered walk", tracks.get(0).getName());
        assertEquals(WALK.length, repo.getTrackPointsForTrack(tracks.get(0).getId()).size());
    }

    @Test
    public void renamedFromTheListTheTrackKeepsItsNewName() throws Exception {
        ListView rows = trackList();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        // 201 is the Rename item.
        actionModeItem(screen, 201); // Rename
        EditTrackActivity edit = Robolectric.buildActivity(EditTrackActivity.class,
            started(EditTrackActivity.class)).setup().visible().get();
        EditText name = edit.findViewById(ResourceIds.trackName);
        assertEquals("Harbour walk", name.getText().toString());
        android.widget.AutoCompleteTextView activity = edit.findViewById(ResourceIds.trackActivity);
        // The first view is taken straight from the activity field's adapter. Its text is the
        // "Walking" entered when the track was saved.
        View suggestion = activity.getAdapter().getView(0, null, (android.view.ViewGroup) activity.getParent());
        assertEquals("Walking", ((TextView) suggestion).getText().toString()); // the activities of the tracks offered
        name.setText("Circular Quay walk");
        ((EditText) edit.findViewById(ResourceIds.trackDesc)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(edit.isFinishing());
        TrackRepository repo = TrackRepository.Companion.getInstance(RuntimeEnvironment.getApplication());
        // The store's first track now carries the new name.
        assertEquals("Circular Quay walk", repo.queryTracks(null, null, null).get(0).getName());
    }

    @Test
    public void newFolderFromTheListsMenuIsListedBesideTheTrack() throws Exception {
        ListView rows = trackList();
        // 120 is the list's New folder menu item.
        shadowOf(screen).clickMenuItem(120); // New folder
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = (android.app.AlertDialog) WaypointsTest.dialogOf(screen).getDialog();
        ((EditText) dialog.findViewById(ResourceIds.etName)).setText("Trips");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for up to about 5 s until the folder joins the track in the list.
        for (int i = 0; i < 200 && rows.getAdapter().getCount() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        List<String> names = new java.util.ArrayList<>();
        // Every row is cast to TrackInfo, the folder's row included, and both names are read with
        // getName.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) names.add(((TrackInfo) rows.getAdapter().getItem(i)).getName());
        assertTrue(names.toString(), names.contains("Trips") && names.contains("Harbour walk"));
    }

    /** Saves the walk and shows it on the map from the list's action mode: the map, its track overlay filled. */
    static AustraliaMapsActivity shownOnMap() throws Exception {
        ListView rows = trackList();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // (the save's own map view)
        // The loop above drained the map view started by the save itself, so started() returns the
        // map opened by item 1, Show on map.
        actionModeItem(screen, 1); // Show on map
        AustraliaMapsActivity onMap = Robolectric.buildActivity(AustraliaMapsActivity.class,
            started(AustraliaMapsActivity.class)).setup().visible().get();
        app.overlay.TrackOverlay overlay = onMap.getOverlayManager().getTrackOverlay();
        // The overlay is fetched again each round because it may not exist until the track loads.
        for (int i = 0; i < 200 && (overlay == null || overlay.getTrackCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            overlay = onMap.getOverlayManager().getTrackOverlay();
        }
        // Exactly one track must be drawn.
        assertEquals(1, overlay.getTrackCount());
        return onMap;
    }

    @Test
    public void shownOnTheMapFromTheListTheTrackIsDrawnWithItsSheet() throws Exception {
        AustraliaMapsActivity onMap = shownOnMap();
        View sheet = onMap.getSupportFragmentManager().findFragmentByTag("bottom_sheet_frag").requireView();
        assertEquals("Harbour walk", ((TextView) sheet.findViewById(ResourceIds.tvName)).getText().toString());
        assertEquals("333 m", ((TextView) sheet.findViewById(ResourceIds.tvDistance)).getText().toString());
        // The box spans the walk's latitudes at the single longitude 151.210.
        assertInView(onMap, new geo.BoundingBox(-33.867, 151.210, -33.870, 151.210));
    }

    /**
     * The map is centred on the box at a zoom where it fills the screen (in view, at least a quarter of it across) or,
     * where the layer goes no closer, at the layer's last zoom.
     */
    static void assertInView(TileMapActivity map, geo.BoundingBox box) throws InterruptedException {
        // For the walk's box the centre is (-33.867 + -33.870) / 2 = -33.8685 at longitude
        // 151.210.
        double lat = (box.getNorth() + box.getSouth()) / 2, lon = (box.getEast() + box.getWest()) / 2;
        // The wait's result is not asserted. The assertions after it report the centre if it never
        // arrives.
        OfflineMapsTest.waitFor(() -> Math.abs(map.getMapView().getMapCenter().getLatitude() - lat) < 1e-4
            && Math.abs(map.getMapView().getMapCenter().getLongitude() - lon) < 1e-4);
        geo.GeoPoint at = map.getMapView().getMapCenter();
        assertEquals(lat, at.getLatitude(), 1e-4);
        assertEquals(lon, at.getLongitude(), 1e-4);
        geo.BoundingBox shown = map.getMapView().getMapBounds(new geo.BoundingBox());
        String seen = shown + " at zoom " + map.getMapView().getZoomLevel();
        // North and south must lie strictly outside the box, but east and west may touch it, since
        // a zero-width box such as the walk's has equal east and west.
        assertTrue(seen, shown.getNorth() > box.getNorth() && shown.getSouth() < box.getSouth()
            && shown.getEast() >= box.getEast() && shown.getWest() <= box.getWest());
        // Either the map is at the layer's deepest zoom, or in at least one direction the view
        // spans less than 4 × the box. With a zero-width box only the latitude clause can hold: a
        // 0.003° tall box needs a view under 0.012° tall.
        assertTrue(seen, map.getMapView().getZoomLevel() == map.getMapView().getTiledMapLayer().getMaxZoomLevel()
            || shown.getNorth() - shown.getSouth() < 4 * (box.getNorth() - box.getSouth())
            || shown.getEast() - shown.getWest() < 4 * (box.getEast() - box.getWest()));
    }

    /** A track of two walks, the first 0.01° east: the details' page of the second, tapped, shows it on the map in view. */
    @Test
    public void segmentShownOnTheMapFromItsDetailsPageIsDrawnInView() throws Exception {
        map = startRecording();
        // The first walk is shifted 0.01° east. After the pause and resume, recordAndSave walks
        // again at 151.210, which gives the second segment.
        walk(0.01);
        shadowOf(map).clickMenuItem(160904); // pause
        // Pausing and resuming with no locations in between ends the first segment.
        shadowOf(map).clickMenuItem(160906); // resume
        recordAndSave("Two walks", 1);
        TrackDetailsFragmentActivity details = details(listedTracks());
        ((androidx.viewpager.widget.ViewPager) details.findViewById(R.id.viewpager)).setCurrentItem(2); // the second walk
        ShadowLooper.idleMainLooper();
        // Menu item 1 of the details shows the current page's walk on the map.
        shadowOf(details).clickMenuItem(1); // show on the map
        AustraliaMapsActivity onMap = Robolectric.buildActivity(AustraliaMapsActivity.class,
            started(AustraliaMapsActivity.class)).setup().visible().get();
        assertTrue(OfflineMapsTest.waitFor(() -> onMap.getOverlayManager().getTrackOverlay() != null
            && onMap.getOverlayManager().getTrackOverlay().getTrackCount() == 1));
        // This is the unshifted walk's box, so the map must frame the second walk rather than the
        // whole track.
        assertInView(onMap, new geo.BoundingBox(-33.867, 151.210, -33.870, 151.210));
    }

    @Test
    public void exportedKmlAndKmzOfTheListedTrackReadBackAsTheSameTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ListView rows = trackList();
        TrackRepository repo = TrackRepository.Companion.getInstance(app);
        // There is one pass per format, and the list screen stays open between passes.
        String[] ext = {"kml", "kmz"};
        for (int f = 0; f < ext.length; f++) {
            // The row stays checked after the first export, and a second click would uncheck it,
            // so it is clicked only when unchecked.
            if (!rows.isItemChecked(0)) rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
            ShadowLooper.idleMainLooper();
            actionModeItem(screen, 5); // Export
            app.ui.ItemPickerFragment picker = (app.ui.ItemPickerFragment) screen.getSupportFragmentManager().getFragments()
                .stream().filter(x -> x instanceof app.ui.ItemPickerFragment).findFirst().get();
            androidx.recyclerview.widget.RecyclerView formats = picker.requireView().findViewById(ResourceIds.recyclerView);
            // A RecyclerView creates its rows only once it is measured and laid out, so it is
            // given a 1080 × 1920 size before its children are read.
            formats.measure(1080, 1920);
            formats.layout(0, 0, 1080, 1920);
            // Child 0 is GPX, so f + 1 picks KML on the first pass and KMZ on the second.
            formats.getChildAt(f + 1).performClick(); // KML, KMZ after GPX
            picker.requireView().findViewById(ResourceIds.btShare).performClick();
            // The file info dialog appears once the file is written, so it marks the export as
            // done.
            assertTrue(OfflineMapsTest.waitFor(() -> screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(x -> x instanceof app.ui.FileInfoDialog))); // the written file's info
            String e = ext[f];
            java.io.File[] out = AppUtils.INSTANCE.getTracksDir(app).listFiles((d, n) -> n.endsWith("." + e));
            // The info dialog is dismissed before the next pass opens its picker.
            screen.getSupportFragmentManager().getFragments().stream().filter(x -> x instanceof app.ui.FileInfoDialog)
                .forEach(x -> ((androidx.fragment.app.DialogFragment) x).dismiss());
            // out[0] takes the first file with this pass's extension, and each pass uses a
            // different extension.
            long[] ids = repo.importTrack(app, null, android.net.Uri.fromFile(out[0]), null, null, null);
            assertEquals(e, 1, ids.length);
            assertEquals(e, "Harbour walk", repo.getTrackById(ids[0]).getName());
            assertEquals(e, WALK.length, repo.getTrackPointsForTrack(ids[0]).size());
            assertEquals(e, 333.6, repo.getTrackById(ids[0]).getLength(), 2.0);
            // Neither export leaves a doc.kml in the tracks folder.
            assertFalse(e, new java.io.File(AppUtils.INSTANCE.getTracksDir(app), "doc.kml").exists()); // no temporary KML left
        }
    }

    @Test
    public void detailsChartTheElevationProfileAndSpeedsOfTheRecordedTrack() throws Exception {
        TrackDetailsFragmentActivity details = details();
        TextView minMax = details.findViewById(R.id.tv_alt_min_max);
        // The elevation text fills in after loading, so it is polled.
        assertTrue(OfflineMapsTest.waitFor(() -> minMax.getText().length() > 0));
        // These values come from the walk's altitudes of 20, 24, 30 and 26 m.
        assertEquals("20 m / 30 m", minMax.getText().toString());
        assertEquals("\u2197" + "10 m", ((TextView) details.findViewById(R.id.tv_alt_gain)).getText().toString());
        assertEquals("\u2198" + "4 m", ((TextView) details.findViewById(R.id.tv_alt_loss)).getText().toString());
        // Child 1 of the profile's flipper is expected to be the one shown.
        assertEquals(1, ((android.widget.ViewFlipper) details.findViewById(R.id.viewflipper_elev_profile)).getDisplayedChild());
        assertEquals("46.8 km/h", ((TextView) details.findViewById(R.id.tv_speed_max)).getText().toString()); // the GPS's 13 m/s
        assertEquals("39.9 km/h", ((TextView) details.findViewById(R.id.tv_speed_avg)).getText().toString());
        // The speed chart's container is visible for the recorded track.
        assertEquals(View.VISIBLE, ((View) details.findViewById(R.id.axis_view_speed).getParent()).getVisibility());
    }

    @Test
    public void convertedFromTheListTheTrackBecomesARoute() throws Exception {
        ListView rows = trackList();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        // 11 is the Convert to route item.
        actionModeItem(screen, 11); // Convert to route
        app.bulkdownload.RouteDatabase routes = app.bulkdownload.RouteDatabase.Companion.getInstance(RuntimeEnvironment.getApplication());
        // The conversion runs in the background, so the route count is polled until it reaches 1.
        assertTrue(OfflineMapsTest.waitFor(() -> routes.countRoutes() == 1));
        ShadowLooper.idleMainLooper();
        started(P2PRouteListFragmentActivity.class); // then the route list opens
        geo.RouteInfo route = routes.queryRoutes(null, null, null, null).get(0);
        // The route's name ends with the track's name in single quotes.
        assertTrue(route.getName(), route.getName().endsWith("'Harbour walk'"));
        List<?> points = routes.getRoutePoints(route.getId());
        assertEquals(WALK[0][0], ((geo.GeoPoint) points.get(0)).getLatitude(), 1e-6);
        // The route's first and last points have the walk's first and last latitudes.
        assertEquals(WALK[3][0], ((geo.GeoPoint) points.get(points.size() - 1)).getLatitude(), 1e-6);
    }

    @Test
    public void elevationFromTheListOpensTheTracksProfile() throws Exception {
        ListView rows = trackList();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        // 17 is the Elevation item.
        actionModeItem(screen, 17); // Elevation
        // its profile dialog, with the walk's lowest and highest points
        assertTrue(OfflineMapsTest.waitFor(() -> screen.getSupportFragmentManager().getFragments().stream()
            .anyMatch(f -> f instanceof ElevationProfileDialog && f.getView() != null
                && "20 m / 30 m".contentEquals(((TextView) f.requireView().findViewById(R.id.tv_alt_min_max)).getText()))));
    }

    @Test
    public void trackSheetsStatisticsSumTheTrack() throws Exception {
        AustraliaMapsActivity onMap = shownOnMap();
        onMap.getSupportFragmentManager().findFragmentByTag("bottom_sheet_frag").requireView()
            .findViewById(ResourceIds.btTrackSheet).performClick();
        ShadowLooper.idleMainLooper();
        TrackStatsDialog stats = (TrackStatsDialog) onMap.getSupportFragmentManager().getFragments().stream()
            .filter(x -> x instanceof TrackStatsDialog).findFirst().get();
        // The dialog shows one track with the walk's 333 m.
        assertEquals("1", ((TextView) stats.requireView().findViewById(R.id.tv_track_count)).getText().toString());
        assertEquals("333 m", ((TextView) stats.requireView().findViewById(R.id.tv_distance)).getText().toString());
    }

    /** Lines of the map drawn in the live track's colour (at the layer's zoom the walk is a few pixels long, under the location's arrow). */
    static int liveLines() {
        View view = map.getMapView();
        // A one-element array lets drawLine in the anonymous class count, since captured locals
        // must be effectively final.
        int[] n = {0};
        int line = map.getColor(R.color.liveTrackDefault);
        // An anonymous Canvas subclass counts drawLine calls painted in the live-track colour. The
        // calls reach the counter only, not the bitmap.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override public void drawLine(float x0, float y0, float x1, float y1, android.graphics.Paint paint) { if (paint.getColor() == line) n[0]++; }
        });
        return n[0];
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theLiveTrackIsDrawnOnTheMapWhileRecording() throws Exception {
        map = startRecording();
        // The map is set to zoom 16 and centred on the walk's second point.
        map.setZoomLevel(16);
        map.centerMap(WALK[1][0], WALK[1][1]);
        ShadowLooper.idleMainLooper();
        // No line is drawn before any location arrives.
        assertEquals(0, liveLines());
        walk();
        assertTrue(map.getOverlayManager().isOverlayEnabled(5)); // the live track
        // Four points join into three lines.
        assertEquals(WALK.length - 1, liveLines());
        recordAndSave("Harbour walk", 1); // stopped and saved: the live track goes
        // After the save, overlay 5 is switched off.
        assertFalse(map.getOverlayManager().isOverlayEnabled(5));
    }

    /** The preview map's layer button (here the track details') lists the base layers and the overlays; a base layer
     * chosen there is drawn in the preview with its tiles and the list closes; a map not bought stays locked. */
    @Test
    public void detailsPreviewsLayerButtonSwitchesThePreviewsLayer() throws Exception {
        TrackDetailsFragmentActivity details = details();
        TileMapPreviewFragment preview = null;
        // The preview sits in a child fragment manager of one of the details' fragments, so each
        // child list is searched, and the last match wins.
        for (androidx.fragment.app.Fragment f : details.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof TileMapPreviewFragment) preview = (TileMapPreviewFragment) c;
            }
        }
        // getLastModified is compared with layer record ids below, so here it identifies the
        // current layer.
        long current = preview.getMapView(0).getTiledMapLayer().getLastModified();
        ElleRoDialog dialog = layerList(preview);
        ExpandableLayersListAdapter2 adapter = (ExpandableLayersListAdapter2) dialog.getListview().getExpandableListAdapter();
        List<Object> groups = new java.util.ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) groups.add(adapter.getGroup(g));
        // The base layers group comes first, and the overlays group must be somewhere in the list.
        assertEquals(details.getString(R.string.baseLayersTitle), groups.get(0));
        assertTrue(groups.toString(), groups.contains(details.getString(R.string.visibleOverlaysTitle)));
        int other = -1, premium = -1;
        // Scans the base layers for the first locked one (its class is among getTopoLayerClasses)
        // and the first unlocked one that is not current.
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            app.bulkdownload.LayerDatabase.LayerRecord layer = (app.bulkdownload.LayerDatabase.LayerRecord) adapter.getChild(0, i);
            boolean locked = ExpandableLayersListFragment.Companion.getTopoLayerClasses().contains(layer.getClassName());
            if (locked && premium < 0) premium = i;
            if (!locked && other < 0 && layer.getId() != current) other = i;
        }
        // The test needs one of each.
        assertTrue(other >= 0 && premium >= 0);

        // Choosing the locked layer shows the TOPO_LAYER_NOT_OWNED toast and leaves the preview's
        // layer unchanged.
        choose(preview, dialog, premium);
        assertEquals(details.getString(R.string.TOPO_LAYER_NOT_OWNED), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(current, preview.getMapView(0).getTiledMapLayer().getLastModified());

        // A fresh list is opened for the second choice.
        dialog = layerList(preview);
        standin.StandInServer server = standin.StandInServer.start();
        // Requests recorded so far are cleared, so tileRequested below sees only those made after
        // the new choice.
        server.requests.clear();
        choose(preview, dialog, other);
        assertEquals(((app.bulkdownload.LayerDatabase.LayerRecord) adapter.getChild(0, other)).getId(),
            preview.getMapView(0).getTiledMapLayer().getLastModified());
        // A tile is requested at the preview's zoom level.
        assertTrue(MapScreenTest.tileRequested(server, preview.getMapView(0).getZoomLevel()));
        // After the choice the list is no longer added.
        assertFalse(dialog.isAdded());
    }

    /** Presses the preview's layer button and gives the list it opens. */
    static ElleRoDialog layerList(TileMapPreviewFragment preview) {
        // bt_map_toggle is the preview's layer button.
        preview.requireView().findViewById(R.id.bt_map_toggle).performClick();
        ShadowLooper.idleMainLooper();
        // The list is looked up in the preview's parent fragment manager. Only an added one
        // counts, so an earlier dismissed list is skipped.
        for (androidx.fragment.app.Fragment f : preview.getParentFragmentManager().getFragments()) {
            if (f instanceof ElleRoDialog && f.isAdded()) return (ElleRoDialog) f;
        }
        throw new AssertionError("no layer list");
    }

    /** Taps the list's row of the first group's child, waits for the preview's layer to learn its tile source (the web
     * service's answer) and lets the list close. */
    static void choose(TileMapPreviewFragment preview, ElleRoDialog dialog, int child) throws InterruptedException {
        android.widget.ExpandableListView list = dialog.getListview();
        // The packed position of group 0 and the given child is turned into a flat position to
        // address the child's row. No view or id is passed.
        list.performItemClick(null, list.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(0, child)), 0);
        assertTrue(OfflineMapsTest.waitFor(() -> preview.getMapView(0).getTiledMapLayer().isVisible()));
        // A further 400 ms of the main looper lets the list finish closing.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
