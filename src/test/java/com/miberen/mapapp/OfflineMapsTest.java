/*
 * Drives the app under Robolectric through offline map downloads and the screens that list,
 * inspect and remove them. frameArea opens the map, then a second map screen in trim-box mode,
 * drags the box and confirms it. zoomScreen waits for the zoom screen's tile estimate, and
 * download presses download, builds the progress screen and polls the download store until a new
 * record covers the estimate. The static fields map and listed carry the map screen and the list
 * intent from downloadArea to the test that called it. Every wait goes through waitFor, which
 * advances the main looper in small steps between checks.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.content.DialogInterface;
import android.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.shadows.ShadowDialog;
import app.bulkdownload.BulkDownloadStore;
import com.miberen.mapapp.view.InlineLabelAndValueView;
import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import standin.StandInServer;

/** Offline maps: the tiles of an area chosen on the map are downloaded into the cache and the download is listed. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

    /** The map screen the download started from. */
    static AustraliaMapsActivity map;

    /** The offline maps list the finished download opened. */
    static Intent listed;

    /**
     * Polls the condition up to 600 times. Each round advances the main looper's clock by 25 ms,
     * checks, then sleeps 25 ms of real time so background threads can progress. It gives up after
     * about 15 s of simulated time and returns false instead of throwing, so callers wrap it in
     * assertTrue.
     */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            // lets the screen's frames (layout passes) run as time goes by
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The check comes after idling, so work posted during the previous round has already
            // run when the condition is read.
            if (done.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * Depth-first search for the first TextView, buttons included, whose text matches exactly.
     * Returns null when nothing matches. contentEquals compares characters, so styled text still
     * matches its plain string.
     */
    static View findByText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }


    /**
     * Counts files ending in ext under dir, descending into subdirectories. listFiles gives null
     * for a missing directory, so a deleted zoom folder counts as 0 rather than throwing.
     */
    static int countFiles(File dir, String ext) {
        int n = 0;
        File[] list = dir.listFiles();
        if (list == null) return 0;
        for (File f : list) n += f.isDirectory() ? countFiles(f, ext) : (f.getName().endsWith(ext) ? 1 : 0);
        return n;
    }

    /**
     * Takes intents off the application's started-activity queue until one targets cls, discarding
     * any others taken on the way. If the wait runs out, the result may be null or an intent for
     * another class, so callers assert on it.
     */
    static Intent nextStarted(Class<? extends Activity> cls) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda store the intent it pulled, because a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
            && next[0].getComponent().getClassName().equals(cls.getName()));
        return next[0];
    }

    /** Frames an area in the map's trim-box mode, picks the zoom range, and downloads the area's tiles into the cache. */
    static BulkDownloadStore.BulkDownloadInfo downloadArea() throws Exception {
        // Zoom 10 is saved as the map's zoom before the map opens, so the framed area is sized at
        // that zoom.
        frameArea(10);
        return download();
    }

    /**
     * Saves the map position and the given zoom, opens the map, grants the notification
     * permission, and frames an area in trim-box mode. The caller then takes the zoom screen that
     * follows from nextStarted.
     */
    static void frameArea(int zoom) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // where the map was left: Sydney
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("map.lat", -33_860_000)
            .putInt("map.lon", 151_210_000).putInt("map.zoom", zoom).commit();
        // The preferences above are written with commit, which is synchronous, so the map opened
        // next reads them.
        StandInServer[] srv = new StandInServer[1];
        map = MapScreenTest.openMap(srv);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // the cache-zoom screen's "select bbox" opens the map in trim-box mode
        Intent bdAm = new Intent(app, AustraliaMapsActivity.class).putExtra("com.miberen.view.what", "bd_am");
        // setup().visible() attaches and lays out the screen. Without that, the map view's width
        // and height read as 0 and the drag below would use bad coordinates.
        AustraliaMapsActivity trim = Robolectric.buildActivity(AustraliaMapsActivity.class, bdAm).setup().visible().get();
        ScreenTileMapView2 view = trim.getMapView();
        // drag the box's lower right corner to the middle of the map
        float w = view.getWidth(), h = view.getHeight();
        long t = SystemClock.uptimeMillis();
        // The drag starts 2 px inside the lower right corner and moves in ten steps of w/20 and
        // h/20, 20 ms apart. For w=480, h=800 it goes from (478,798) to (238,398) and lifts at the
        // exact centre (240,400) at 220 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 2, h - 2, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w - 2 - i * w / 20, h - 2 - i * h / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, w / 2, h / 2, 0));
        ShadowLooper.idleMainLooper();

        // The button is found by its label, not an id. Clicking it comes before the zoom screen's
        // intent that zoomScreen then waits for.
        View showTrimmed = findByText(trim.getWindow().getDecorView(), trim.getString(R.string.showTrimmed));
        assertNotNull(showTrimmed);
        showTrimmed.performClick();
        ShadowLooper.idleMainLooper();

    }

    /** On the cache-zoom screen the map's start opened, downloads the tiles of the estimate; returns the finished download. */
    static BulkDownloadStore.BulkDownloadInfo download() throws Exception {
        return download(zoomScreen());
    }

    /** The cache-zoom screen the map's start opened, once its estimate shows. */
    static CacheMapSpecifyZoomActivity zoomScreen() throws Exception {
        // Ready means the tile count label has text and the download button is enabled. Before
        // both hold, the estimate cannot be read.
        Intent zoomIntent = nextStarted(CacheMapSpecifyZoomActivity.class);
        assertNotNull(zoomIntent);
        CacheMapSpecifyZoomActivity zoom = Robolectric.buildActivity(CacheMapSpecifyZoomActivity.class, zoomIntent).setup().visible().get();
        InlineLabelAndValueView tileCount = zoom.findViewById(ResourceIds.lavTileCount);
        View download = zoom.findViewById(ResourceIds.downloadButton);
        assertTrue(waitFor(() -> tileCount.getValueText() != null && tileCount.getValueText().length() > 0 && download.isEnabled()));
        return zoom;
    }

    /**
     * Reads the estimate from its label after removing thousands separators, so "1,234" becomes
     * 1234. Any other text throws NumberFormatException, which is why it is only called once
     * zoomScreen has waited.
     */
    static int tiles(CacheMapSpecifyZoomActivity zoom) {
        return Integer.parseInt(((InlineLabelAndValueView) zoom.findViewById(ResourceIds.lavTileCount)).getValueText().toString().replace(",", ""));
    }

    /**
     * The newest download stored after the given id (0: any), or null. The store is the process's one, so it still
     * holds the downloads of the tests before, and one of them may be listed first until this test's is stored.
     */
    static BulkDownloadStore.BulkDownloadInfo storedAfter(long id) {
        // Sorting by _id descending puts the newest record after id first. With id 0, every stored
        // download qualifies.
        List<BulkDownloadStore.BulkDownloadInfo> list = BulkDownloadStore.StoreCompanion.getInstance(RuntimeEnvironment.getApplication())
            .query("_id>?", new String[] {String.valueOf(id)}, "_id DESC");
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    static long newestId() {
        BulkDownloadStore.BulkDownloadInfo newest = storedAfter(0);
        // An empty store gives 0, so a later storedAfter(0) accepts any record.
        return newest == null ? 0 : newest.getId();
    }

    static BulkDownloadStore.BulkDownloadInfo download(CacheMapSpecifyZoomActivity zoom) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The estimate and the newest id are both read before the click. That way only a record
        // created by this click can satisfy the wait, and it is compared with this estimate.
        int tiles = tiles(zoom);
        assertTrue(tiles > 0);
        long before = newestId();
        zoom.findViewById(ResourceIds.downloadButton).performClick();

        Intent progressIntent = nextStarted(BulkDownloadProgressActivity.class);
        assertNotNull(progressIntent);
        // Robolectric only records started intents. Building the progress screen runs it the way
        // the system would have.
        Robolectric.buildActivity(BulkDownloadProgressActivity.class, progressIntent).setup().visible();

        BulkDownloadStore.BulkDownloadInfo[] info = new BulkDownloadStore.BulkDownloadInfo[1];
        // The record is queried again each round, so counts written while the download runs are
        // seen. Downloaded plus already existing tiles must reach the estimate, e.g. 180 + 20
        // against 200.
        assertTrue(waitFor(() -> (info[0] = storedAfter(before)) != null
            && info[0].getFilesDownloaded() + info[0].getFilesExisting() >= tiles));
        assertEquals(tiles, info[0].getFilesOverall());
        // the tiles are in the layer's cache under the cache root, the highest zoom's ones fetched by the download alone
        File layerCache = new File(info[0].getCachePath());
        // The layer's cache directory has to lie under the app's root storage directory.
        assertTrue(layerCache.getPath().startsWith(AppUtils.INSTANCE.getRootStorageDir(app).getPath()));
        assertTrue(countFiles(layerCache, info[0].getFileExt()) >= tiles);
        // The subfolder named after the highest zoom, e.g. "10", must hold at least one tile with
        // the record's extension.
        assertTrue(countFiles(new File(layerCache, String.valueOf(info[0].getToZoom())), info[0].getFileExt()) > 0);
        // the finished download opens the offline maps list on it
        listed = nextStarted(CachedMapsListActivity.class);
        assertNotNull(listed);
        // The list intent carries the finished record's id. -1 is returned when the extra is
        // missing, which fails against any real id.
        assertEquals(info[0].getId(), listed.getLongExtra("selected_blkDlId", -1L));
        return info[0];
    }

    @Test
    public void areaChosenOnTheMapIsDownloadedIntoTheCache() throws Exception {
        // All the checks are inside downloadArea and download.
        downloadArea();
    }

    /** An area reaching past the map layer's bounds (at zoom 2) completes: the tiles outside them count as skipped. */
    @Test
    public void areaReachingPastTheLayersBoundsDownloadsCompletely() throws Exception {
        // At zoom 2 the framed area reaches past the layer's bounds.
        frameArea(2);
        CacheMapSpecifyZoomActivity zoom = zoomScreen();
        int tiles = tiles(zoom);
        long before = newestId();
        zoom.findViewById(ResourceIds.downloadButton).performClick();
        Robolectric.buildActivity(BulkDownloadProgressActivity.class, nextStarted(BulkDownloadProgressActivity.class)).setup().visible();
        assertTrue(waitFor(() -> {
            BulkDownloadStore.BulkDownloadInfo info = storedAfter(before);
            // Unlike download, this needs the counts to equal the estimate exactly, not just reach
            // it.
            return info != null && info.getFilesDownloaded() + info.getFilesExisting() == tiles;
        }));
    }

    /** On a tablet's width the list's selection bar shows its delete action. */
    @Test
    @Config(qualifiers = "w960dp-h720dp")
    public void offlineMapsListTheDownloadAndDeleteItWithItsTiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BulkDownloadStore.BulkDownloadInfo info = downloadArea();
        // The long count is narrowed to int for the quantity string, which also decides which
        // plural form applies.
        int tiles = (int) info.getFilesOverall();
        ListView drawer = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
        // The drawer click is expected to start the offline maps list, which is then built from
        // the intent it recorded.
        DrawerTest.click(drawer, 1);
        Intent next = nextStarted(CachedMapsListActivity.class);
        assertNotNull(next);
        CachedMapsListActivity list = Robolectric.buildActivity(CachedMapsListActivity.class, next).setup().visible().get();
        RecyclerView rows = list.findViewById(android.R.id.list);
        // the newest download comes first, with its tile count
        String count = app.getResources().getQuantityString(R.plurals.tiles, tiles, tiles);
        assertTrue(waitFor(() -> rows.getChildCount() > 0 && count.contentEquals(
            ((TextView) rows.getChildAt(0).findViewById(R.id.cached_map_item_tilecount)).getText())));
        View row = rows.getChildAt(0);
        // The adapter is kept so a reload can be detected later, when the list has a different
        // adapter.
        RecyclerView.Adapter<?> shown = rows.getAdapter();

        // select it, delete it and its tiles; the finished task reloads the list (the empty text when none is left)
        row.findViewById(R.id.cached_map_item_thumb).performClick();
        ShadowLooper.idleMainLooper();
        View delete = findByText(list.getWindow().getDecorView(), list.getString(R.string.delete));
        assertNotNull(delete);
        delete.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The confirmation dialog's positive button starts the delete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BulkDownloadStore store = BulkDownloadStore.StoreCompanion.getInstance(app);
        File topZoom = new File(info.getCachePath(), String.valueOf(info.getToZoom()));
        View empty = list.findViewById(android.R.id.empty);
        // Three things must hold together: the record is gone from the store, the top zoom folder
        // has no tiles left (a removed folder counts as 0), and the list has reloaded or shows its
        // empty view.
        assertTrue(waitFor(() -> store.getById(info.getId()) == null && countFiles(topZoom, info.getFileExt()) == 0
            && (rows.getAdapter() != shown || empty.getVisibility() == View.VISIBLE)));
    }

    /** On a tablet's width the list's selection bar shows its details action. */
    @Test
    @Config(qualifiers = "w960dp-h720dp")
    public void offlineMapsListOpensTheDownloadsDetails() throws Exception {
        BulkDownloadStore.BulkDownloadInfo info = downloadArea();
        // the list opened by the finished download has it selected
        CachedMapsListActivity list = Robolectric.buildActivity(CachedMapsListActivity.class, listed).setup().visible().get();
        View[] details = new View[1];
        // The details label appearing shows the selection bar is up for the download the list
        // opened with.
        assertTrue(waitFor(() -> (details[0] = findByText(list.getWindow().getDecorView(), list.getString(R.string.details))) != null));
        details[0].performClick();
        Intent next = nextStarted(CachedMapDetailsActivity.class);
        assertNotNull(next);
        CachedMapDetailsActivity screen = Robolectric.buildActivity(CachedMapDetailsActivity.class, next).setup().visible().get();
        long tiles = info.getFilesOverall();
        // The files line shows done over total with a percentage, e.g. "42 / 42 (100%)" for 42
        // tiles.
        assertEquals(tiles + " / " + tiles + " (100%)", ((TextView) screen.findViewById(ResourceIds.tv_files)).getText().toString());
        // For fromZoom 8 and toZoom 10 the line would read "8 - 10".
        assertEquals(info.getFromZoom() + " - " + info.getToZoom(), ((TextView) screen.findViewById(ResourceIds.tv_zoom_levels)).getText().toString());
        assertEquals(info.getLayerName(), ((TextView) screen.findViewById(ResourceIds.tv_layer_name)).getText().toString());
    }

    /** Once the list's selection bar is up (its details action shows), picks its item. */
    static void action(Activity screen, int id) throws InterruptedException {
        // The details label is waited for as the sign the bar exists. TracksTest.actionModeItem
        // then picks the item with the given id.
        assertTrue(waitFor(() -> findByText(screen.getWindow().getDecorView(), screen.getString(R.string.details)) != null));
        TracksTest.actionModeItem(screen, id);
    }

    /** The list's selection bar renames the download, resumes it, shows its coverage and shows it on the map. */
    @Test
    @Config(qualifiers = "w960dp-h720dp")
    public void offlineMapsListRenamesResumesShowsCoverageAndShowsOnMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BulkDownloadStore.BulkDownloadInfo info = downloadArea();
        BulkDownloadStore store = BulkDownloadStore.StoreCompanion.getInstance(app);
        CachedMapsListActivity list = Robolectric.buildActivity(CachedMapsListActivity.class, listed).setup().visible().get();
        action(list, 3); // rename
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(ResourceIds.etName)).setText("Sydney offline");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The store is re-read each round until the saved name shows there.
        assertTrue(waitFor(() -> "Sydney offline".equals(store.getById(info.getId()).getName())));

        action(list, 4); // resume
        // Resume restarts this record: the progress screen's intent carries its id under
        // toRestart_blDlInfoId.
        assertEquals(info.getId(), nextStarted(BulkDownloadProgressActivity.class).getLongExtra("toRestart_blDlInfoId", -1L));

        RecyclerView rows = list.findViewById(android.R.id.list);
        // The first row is clicked again before the coverage and show-on-map actions.
        rows.getChildAt(0).findViewById(R.id.cached_map_item_thumb).performClick();
        action(list, 2); // coverage
        CacheCoverageActivity coverage = Robolectric.buildActivity(CacheCoverageActivity.class, nextStarted(CacheCoverageActivity.class)).setup().visible().get();
        assertEquals("Sydney offline", ((TextView) coverage.findViewById(R.id.tvName)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.cached_map_item_thumb).performClick();
        action(list, 5); // show on map
        // The saved position is moved to Perth after the intent is taken but before the screen is
        // built. If the map still ends up inside the area, that comes from the intent.
        Intent show = nextStarted(AustraliaMapsActivity.class);
        // the map was left over Perth
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("map.lat", -31_950_000).putInt("map.lon", 115_860_000).commit();
        AustraliaMapsActivity shown = Robolectric.buildActivity(AustraliaMapsActivity.class, show).setup().visible().get();
        geo.BoundingBox bbox = info.getBbox();
        // The centre must lie strictly inside the download's bounding box, and the zoom must be
        // between its from and to zoom, inclusive.
        assertTrue(waitFor(() -> {
            geo.GeoPoint c = shown.getMapView().getMapCenter();
            int z = shown.getMapView().getZoomLevel();
            return c.getLatitude() < bbox.getNorth() && c.getLatitude() > bbox.getSouth() && c.getLongitude() > bbox.getWest()
                && c.getLongitude() < bbox.getEast() && z >= info.getFromZoom() && z <= info.getToZoom();
        }));
    }

    /** Another app queries the downloads through the provider; the cache job is a job service the scheduler takes. */
    @Test
    public void downloadsAreQueriedThroughTheProviderAndTheCacheJobIsScheduled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BulkDownloadStore.BulkDownloadInfo info = downloadArea();
        // The provider is found by its authority, and an instance is registered under that
        // authority before the content resolver queries it.
        android.content.pm.ProviderInfo provider = app.getPackageManager().resolveContentProvider("com.miberen.australia.bulkdownloads", 0);
        Robolectric.setupContentProvider(BulkDownloadContentProvider.class, provider.authority);
        // Only the tcName and files_overall columns are requested, for the single row whose _id is
        // the new download's.
        try (android.database.Cursor c = app.getContentResolver().query(android.net.Uri.parse("content://" + provider.authority),
                new String[] {"tcName", "files_overall"}, "_id=?", new String[] {String.valueOf(info.getId())}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(info.getLayerName(), c.getString(0));
            assertEquals(info.getFilesOverall(), c.getLong(1));
        }
        // Scheduling with an override deadline of 0 must return RESULT_SUCCESS, so the scheduler
        // accepts CacheMapService as a job service.
        android.content.ComponentName job = new android.content.ComponentName(app, CacheMapService.class);
        assertEquals(android.app.job.JobScheduler.RESULT_SUCCESS, app.getSystemService(android.app.job.JobScheduler.class)
            .schedule(new android.app.job.JobInfo.Builder(1, job).setOverrideDeadline(0).build()));
    }

    /** A saved route's sheet on the map caches the tiles along the route. */
    @Test
    public void routeSheetCachesTheTilesAlongTheRoute() throws Exception {
        ListView rows = RoutesTest.routeList();
        long id = rows.getAdapter().getItemId(0);
        // Clicking the first route selects it, so the selection bar's item 1 can be picked.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, id);
        ShadowLooper.idleMainLooper();
        TracksTest.actionModeItem(RoutesTest.screen, 1); // show on the map
        // The started map intent is delivered to the already open map screen through newIntent.
        RoutesTest.mapScreen.newIntent(TracksTest.started(AustraliaMapsActivity.class));
        androidx.fragment.app.Fragment[] sheet = {null};
        // The route's sheet counts as shown once a RouteDetailsFragment has a view. The last one
        // found is kept.
        assertTrue(waitFor(() -> {
            for (androidx.fragment.app.Fragment f : RoutesTest.map.getSupportFragmentManager().getFragments()) {
                if (f instanceof app.bottomsheet.RouteDetailsFragment && f.getView() != null) sheet[0] = f;
            }
            return sheet[0] != null;
        }));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sheet[0].requireView().findViewById(ResourceIds.btMore).performClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(9, 0); // cache map
        BulkDownloadStore.BulkDownloadInfo info = download();
        assertEquals("route", info.getType());
        // The finished download records the route as its type and the route's list id as its item
        // id.
        assertEquals(id, info.getItemId());
    }

    /** A saved track's sheet on the map caches the tiles along the track. */
    @Test
    public void trackSheetCachesTheTilesAlongTheTrack() throws Exception {
        // TracksTest.noTracks runs on a fresh instance before shownOnMap supplies a map with a
        // track's sheet.
        new TracksTest().noTracks();
        View sheet = TracksTest.shownOnMap().getSupportFragmentManager().findFragmentByTag("bottom_sheet_frag").requireView();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sheet.findViewById(ResourceIds.btMore).performClick();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(9, 0); // cache map
        BulkDownloadStore.BulkDownloadInfo info = download();
        assertEquals("track", info.getType());
    }

    /** The download's notification stops it with its stop action: the task ends short of its tiles, marked cancelled. */
    @Test
    @Config(qualifiers = "w960dp-h720dp")
    public void notificationsStopActionStopsTheDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        frameArea(6);
        CacheMapSpecifyZoomActivity zoom = zoomScreen();
        // few is the estimate at the starting zoom range. Pressing at the bar's right end moves
        // the upper zoom to its limit.
        int few = tiles(zoom);
        // the zoom bar's upper end: down to the deepest zoom
        View bar = zoom.findViewById(ResourceIds.seekBar);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
        // The estimate must exceed 100 times the first, e.g. over 2000 when few was 20, so the
        // download is still running when it is stopped.
        assertTrue(waitFor(() -> tiles(zoom) > 100 * few));
        int tiles = tiles(zoom);
        long before = newestId();
        zoom.findViewById(ResourceIds.downloadButton).performClick();
        Robolectric.buildActivity(BulkDownloadProgressActivity.class, nextStarted(BulkDownloadProgressActivity.class)).setup().visible();
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        android.app.Notification[] n = {null};
        // once a hundred tiles are done (a download stopped before is dropped)
        assertTrue(waitFor(() -> (n[0] = shadowOf(nm).getNotification(1234)) != null && n[0].actions != null
            && n[0].extras.getInt(android.app.Notification.EXTRA_PROGRESS) >= 100));
        assertEquals(app.getString(R.string.stopTask), n[0].actions[0].title.toString());
        n[0].actions[0].actionIntent.send();
        String cancelled = app.getString(R.string.cancelled);
        BulkDownloadStore.BulkDownloadInfo[] info = {null};
        // The record for this download must end with the cancelled text as its description, and
        // fewer than the estimated tiles must be done.
        assertTrue(waitFor(() -> (info[0] = storedAfter(before)) != null && cancelled.equals(info[0].getDescription())));
        assertTrue(info[0].getFilesDownloaded() + info[0].getFilesExisting() < tiles);
    }

    /** A cache root gone missing fails the system check; its item opens the root selection, whose volume becomes the root. */
    @Test
    public void missingCacheRootIsChosenAnewFromTheSystemCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AustraliaMapsActivity map = MapScreenTest.openMap(new StandInServer[1]);
        // The cache root now points at a path under the cache directory that was never created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("sdcard.cache.root", new File(app.getCacheDir(), "gone/root").getPath()).commit();
        View header = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerHeader);
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the drawer header is enough to start the About screen.
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(AboutActivity.class)).setup().get();
        assertTrue(shadowOf(about).clickMenuItem(16)); // system check
        SystemCheckActivity checks = Robolectric.buildActivity(SystemCheckActivity.class, nextStarted(SystemCheckActivity.class)).setup().get();
        android.widget.GridView list = checks.findViewById(android.R.id.list);
        int[] at = {-1};
        // once every check has run
        assertTrue(waitFor(() -> {
            boolean done = list.getAdapter() != null && list.getAdapter().getCount() > 0;
            // The loop stops at the first check still running. at[0] may therefore stay -1 until a
            // later round reaches that check.
            for (int i = 0; done && i < list.getAdapter().getCount(); i++) {
                BaseSystemCheck c = (BaseSystemCheck) list.getAdapter().getItem(i);
                done = !c.getInProgress();
                if (c.getClass().getSimpleName().equals("CacheRootPathCheck")) at[0] = i;
            }
            return done && at[0] >= 0;
        }));
        ShadowLooper.idleMainLooper();
        assertTrue(!((BaseSystemCheck) list.getAdapter().getItem(at[0])).getPassed());
        // Clicking the failed check's item must start the root selection screen.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        CacheRootSelectionActivity select = Robolectric.buildActivity(CacheRootSelectionActivity.class,
            nextStarted(CacheRootSelectionActivity.class)).setup().visible().get();
        ListView volumes = select.findViewById(android.R.id.list);
        assertTrue(waitFor(() -> volumes.getAdapter() != null && volumes.getAdapter().getCount() > 0));
        StorageLocator.Volume volume = (StorageLocator.Volume) volumes.getAdapter().getItem(0);
        volumes.performItemClick(volumes.getAdapter().getView(0, null, volumes), 0, 0);
        // Choosing the first volume stores its path as the cache root. The app's start screen is
        // then started again.
        assertEquals(volume.getFile().getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("sdcard.cache.root", null));
        assertNotNull(nextStarted(MapAppStartActivity2.class));
    }
}
