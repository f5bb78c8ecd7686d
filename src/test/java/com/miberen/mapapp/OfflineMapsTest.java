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

    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            // lets the screen's frames (layout passes) run as time goes by
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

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


    static int countFiles(File dir, String ext) {
        int n = 0;
        File[] list = dir.listFiles();
        if (list == null) return 0;
        for (File f : list) n += f.isDirectory() ? countFiles(f, ext) : (f.getName().endsWith(ext) ? 1 : 0);
        return n;
    }

    static Intent nextStarted(Class<? extends Activity> cls) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
            && next[0].getComponent().getClassName().equals(cls.getName()));
        return next[0];
    }

    /** Frames an area in the map's trim-box mode, picks the zoom range, and downloads the area's tiles into the cache. */
    static BulkDownloadStore.BulkDownloadInfo downloadArea() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // where the map was left: Sydney at zoom 10
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("map.lat", -33_860_000)
            .putInt("map.lon", 151_210_000).putInt("map.zoom", 10).commit();
        StandInServer[] srv = new StandInServer[1];
        map = MapScreenTest.openMap(srv);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // the cache-zoom screen's "select bbox" opens the map in trim-box mode
        Intent bdAm = new Intent(app, AustraliaMapsActivity.class).putExtra("com.miberen.view.what", "bd_am");
        AustraliaMapsActivity trim = Robolectric.buildActivity(AustraliaMapsActivity.class, bdAm).setup().visible().get();
        ScreenTileMapView2 view = trim.getMapView();
        // drag the box's lower right corner to the middle of the map
        float w = view.getWidth(), h = view.getHeight();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 2, h - 2, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w - 2 - i * w / 20, h - 2 - i * h / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, w / 2, h / 2, 0));
        ShadowLooper.idleMainLooper();

        View showTrimmed = findByText(trim.getWindow().getDecorView(), trim.getString(R.string.showTrimmed));
        assertNotNull(showTrimmed);
        showTrimmed.performClick();
        ShadowLooper.idleMainLooper();

        Intent zoomIntent = nextStarted(CacheMapSpecifyZoomActivity.class);
        assertNotNull(zoomIntent);
        CacheMapSpecifyZoomActivity zoom = Robolectric.buildActivity(CacheMapSpecifyZoomActivity.class, zoomIntent).setup().visible().get();
        InlineLabelAndValueView tileCount = zoom.findViewById(ResourceIds.lavTileCount);
        View download = zoom.findViewById(ResourceIds.downloadButton);
        assertTrue(waitFor(() -> tileCount.getValueText() != null && tileCount.getValueText().length() > 0 && download.isEnabled()));
        int tiles = Integer.parseInt(tileCount.getValueText().toString().replace(",", ""));
        assertTrue(tiles > 0);
        download.performClick();

        Intent progressIntent = nextStarted(BulkDownloadProgressActivity.class);
        assertNotNull(progressIntent);
        Robolectric.buildActivity(BulkDownloadProgressActivity.class, progressIntent).setup().visible();

        BulkDownloadStore store = BulkDownloadStore.StoreCompanion.getInstance(app);
        BulkDownloadStore.BulkDownloadInfo[] info = new BulkDownloadStore.BulkDownloadInfo[1];
        assertTrue(waitFor(() -> {
            List<BulkDownloadStore.BulkDownloadInfo> list = store.query(null, null, "timestamp DESC");
            if (list == null || list.isEmpty()) return false;
            info[0] = list.get(0);
            return info[0].getFilesDownloaded() + info[0].getFilesExisting() >= tiles;
        }));
        assertEquals(tiles, info[0].getFilesOverall());
        // the tiles are in the layer's cache under the cache root, the highest zoom's ones fetched by the download alone
        File layerCache = new File(info[0].getCachePath());
        assertTrue(layerCache.getPath().startsWith(AppUtils.INSTANCE.getRootStorageDir(app).getPath()));
        assertTrue(countFiles(layerCache, info[0].getFileExt()) >= tiles);
        assertTrue(countFiles(new File(layerCache, String.valueOf(info[0].getToZoom())), info[0].getFileExt()) > 0);
        // the finished download opens the offline maps list on it
        listed = nextStarted(CachedMapsListActivity.class);
        assertNotNull(listed);
        assertEquals(info[0].getId(), listed.getLongExtra("selected_blkDlId", -1L));
        return info[0];
    }

    @Test
    public void areaChosenOnTheMapIsDownloadedIntoTheCache() throws Exception {
        downloadArea();
    }

    /** On a tablet's width the list's selection bar shows its delete action. */
    @Test
    @Config(qualifiers = "w960dp-h720dp")
    public void offlineMapsListTheDownloadAndDeleteItWithItsTiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BulkDownloadStore.BulkDownloadInfo info = downloadArea();
        int tiles = (int) info.getFilesOverall();
        ListView drawer = map.getNavigationDrawerFragment().requireView().findViewById(R.id.resIdDrawerList);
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

        // select it, delete it and its tiles
        row.findViewById(R.id.cached_map_item_thumb).performClick();
        ShadowLooper.idleMainLooper();
        View delete = findByText(list.getWindow().getDecorView(), list.getString(R.string.delete));
        assertNotNull(delete);
        delete.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BulkDownloadStore store = BulkDownloadStore.StoreCompanion.getInstance(app);
        File topZoom = new File(info.getCachePath(), String.valueOf(info.getToZoom()));
        assertTrue(waitFor(() -> store.getById(info.getId()) == null && countFiles(topZoom, info.getFileExt()) == 0));
    }

    /** On a tablet's width the list's selection bar shows its details action. */
    @Test
    @Config(qualifiers = "w960dp-h720dp")
    public void offlineMapsListOpensTheDownloadsDetails() throws Exception {
        BulkDownloadStore.BulkDownloadInfo info = downloadArea();
        // the list opened by the finished download has it selected
        CachedMapsListActivity list = Robolectric.buildActivity(CachedMapsListActivity.class, listed).setup().visible().get();
        View[] details = new View[1];
        assertTrue(waitFor(() -> (details[0] = findByText(list.getWindow().getDecorView(), list.getString(R.string.details))) != null));
        details[0].performClick();
        Intent next = nextStarted(CachedMapDetailsActivity.class);
        assertNotNull(next);
        CachedMapDetailsActivity screen = Robolectric.buildActivity(CachedMapDetailsActivity.class, next).setup().visible().get();
        long tiles = info.getFilesOverall();
        assertEquals(tiles + " / " + tiles + " (100%)", ((TextView) screen.findViewById(ResourceIds.tv_files)).getText().toString());
        assertEquals(info.getFromZoom() + " - " + info.getToZoom(), ((TextView) screen.findViewById(ResourceIds.tv_zoom_levels)).getText().toString());
        assertEquals(info.getLayerName(), ((TextView) screen.findViewById(ResourceIds.tv_layer_name)).getText().toString());
    }
}
