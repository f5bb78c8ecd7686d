/*
 * Creates or reloads a bulk tile download record, then runs it as a long-running task with a
 * progress fragment. onCreate picks one of three paths. A new BulkDownloadInfo from the Intent is
 * named by reverse geocoding and stored in the background. A known download id is reloaded from
 * BulkDownloadManager. With neither and no saved state, the progress fragment is shown directly.
 * The first two paths set mapLayer and downloadId in the background and then create a
 * LongRunningTaskConnection. showBlockedFragment uses that connection to build and start a
 * BulkDownloadTask.
 */
package com.miberen.mapapp;

import app.util.DialogHelper;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.miberen.mapapp.bulkdownload.BulkDownloadManager;
import com.miberen.mapapp.bulkdownload.BulkDownloadManager.BulkDownloadInfo;
import com.miberen.mapapp.dlg.MessageDialog;
import com.miberen.mapapp.geo.BoundingBox;
import com.miberen.mapapp.geo.GeoPoint;
import com.miberen.mapapp.geocoding.ReverseGeocoder;
import com.miberen.mapapp.lrt.LongRunningTask;
import com.miberen.mapapp.lrt.LongRunningTaskConnection;
import com.miberen.mapapp.util.HttpHelper;
import com.miberen.mapapp.util.Logger;
import com.miberen.mapapp.util.ScreenStateHelper;

import org.json.JSONObject;

/**
 * Bulk download a certain area limited by a given bbox and
 * zoomlevels.
 */
public final class BulkDownloadProgressFragmentActivity extends AppCompatActivity
        implements LongRunningTaskConnection.Callback, MessageDialog.Callback {

    /** Reference to the actual download id in the database here. */
    private long downloadId = -1L;

    /** The info about the bulk download. */
    private BulkDownloadInfo pendingInfo;

    /** if after a call to onCreate we have to restart */
    private BulkDownloadInfo restoredInfo;

    /** The map layer to use. */
    private TiledMapLayer mapLayer;

    /** The controller to handle the download. */
    private LongRunningTaskConnection controller;

    /**
     * Names the area by reverse-geocoding the center of the box. When AddressLookup yields null,
     * it falls back to the formatted coordinates of that center. It does network I/O and is called
     * only from doInBackground.
     */
    private final String locName(BoundingBox bbox) {
        GeoPoint gp = BoundingBox.getCenter(bbox, null, 1, null);
        String adrResolved = AddressLookup(gp);
        if (adrResolved != null) {
            return adrResolved;
        }

        return LocationFormatter.DefaultImpls.format(LocationFormatterProvider.Companion.get(this), gp, null, 2, null);
    }

    /**
     * Prefers the newly started pendingInfo over restoredInfo. With neither, or with no controller
     * yet, nothing starts. The fragment is added under "blk_frg" only when startTask returns true,
     * and the tag lookup keeps repeated calls from replacing it.
     */
    @Override
    public void showBlockedFragment() {
        BulkDownloadInfo dlInfo = pendingInfo;
        if (dlInfo == null) {
            dlInfo = restoredInfo;
        }

        BulkDownloadTask task = null;

        if (dlInfo != null) {
            task = buildDownloadTask(dlInfo);
        }

        boolean blockedForeground = false;

        if (task != null) {
            LongRunningTaskConnection mdm = controller;
            if (mdm != null) {
                blockedForeground = mdm.startTask(task);

                if (blockedForeground) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment f = fm.findFragmentByTag("blk_frg");
                    if (f == null) {
                        fm.beginTransaction().replace(android.R.id.content, new BulkDownloadProgressFragment(), "blk_frg").commit();
                    }
                }
            }
        }
    }

    /**
     * Copies the box, zoom range and scale factor from the info into a new task. mapLayer and
     * downloadId come from the background work in onCreate; before that work finishes they still
     * hold null and -1.
     */
    private final BulkDownloadTask buildDownloadTask(BulkDownloadInfo dlInfo) {
        TiledMapLayer layer = mapLayer;
        BoundingBox bbox = dlInfo.getBBox();
        int i2 = dlInfo.getZoomStart();
        int z2 = dlInfo.getZoomEnd();
        float ovMf = dlInfo.getScaleFactor();
        return new BulkDownloadTask(this, layer, bbox, i2, z2, ovMf, downloadId);
    }

    @Override
    public void onDialogDismissed(int dialogId, Intent data) {
        finish();
    }

    /**
     * Only this dialog path cancels the running task; onDialogDismissed and onDestroy leave it
     * running.
     */
    @Override
    public void onCancelRequested(int dialogId, Intent data) {
        LongRunningTaskConnection mdm = controller;
        if (mdm != null) {
            LongRunningTask desHandler = mdm.getTask();
            if (desHandler != null) {
                desHandler.cancel();
            }
        }
        finish();
    }

    @Override
    public void onDialogPositive(int dialogId) { }

    @Override
    public void onDialogNegative(int dialogId) { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long dlInfoDLId = getIntent().getLongExtra("toRestart_blDlInfoId", -1L);

        pendingInfo = (BulkDownloadInfo) getIntent().getParcelableExtra("toStart_blDlInfo");
        final BulkDownloadInfo dlInfo = pendingInfo;
        if (dlInfo != null) {
            // The extra is removed once read, so later reads of this Intent no longer see the same
            // start request.
            getIntent().removeExtra("toStart_blDlInfo");

            setContentView(MapAppLayouts.bulk_download_progress);

            // Naming, layer resolution and record creation run off the main thread. The busy state
            // set in onPreExecute is cleared before the destroyed check, so it is released even
            // when the activity is already gone.
            new AsyncTask<Void, Void, Long>() {
                @Override
                protected Long doInBackground(Void... params) {
                    BoundingBox bbox = dlInfo.getBBox();

                    String name = locName(bbox);

                    mapLayer = LayerResolver.INSTANCE.resolve(BulkDownloadProgressFragmentActivity.this, dlInfo);

                    BulkDownloadManager dldCache = BulkDownloadManager.Companion.getInstance(BulkDownloadProgressFragmentActivity.this);

                    // Stores the record with the resolved name, layer, box, zoom range and scale;
                    // the other arguments are literals. The returned id goes into downloadId,
                    // which buildDownloadTask hands to the task.
                    downloadId = BulkDownloadManager.createBulkDownload(dldCache,
                            BulkDownloadProgressFragmentActivity.this,
                            name,
                            null,
                            mapLayer,
                            bbox,
                            dlInfo.getZoomStart(),
                            dlInfo.getZoomEnd(),
                            dlInfo.getScaleFactor(),
                            0L,
                            0L,
                            0L,
                            0L,
                            0L,
                            7936,
                            null);

                    return downloadId;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    ScreenStateHelper.Companion.setBusy(BulkDownloadProgressFragmentActivity.this, true);
                }

                protected void onDownloadIdReady(long id) {
                    ScreenStateHelper.Companion.setBusy(BulkDownloadProgressFragmentActivity.this, false);
                    if (BulkDownloadProgressFragmentActivity.this.isDestroyed()) {
                        return;
                    }
                    // An id of -1 means no record was created. The user gets a toast and no
                    // controller is made, so no task starts.
                    if (id != -1L) {
                        controller = new LongRunningTaskConnection(BulkDownloadProgressFragmentActivity.this, null, BulkDownloadProgressFragmentActivity.this);
                    } else {
                        Toast.makeText(BulkDownloadProgressFragmentActivity.this, MapAppStrings.bulk_download_failed, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                protected void onPostExecute(Long aLong) {
                    onDownloadIdReady(aLong.longValue());
                }
            }.execute();
        } else if (dlInfoDLId != -1L) {
            // Reloads a saved download by id. mapLayer and downloadId are set only when the record
            // exists; a missing record ends in the failure toast.
            new AsyncTask<Void, Void, BulkDownloadInfo>() {
                @Override
                protected BulkDownloadInfo doInBackground(Void... params) {
                    BulkDownloadManager dldCache = BulkDownloadManager.Companion.getInstance(BulkDownloadProgressFragmentActivity.this);
                    BulkDownloadInfo info = dldCache.getInfo(dlInfoDLId);

                    if (info != null) {
                        mapLayer = LayerResolver.INSTANCE.resolve(BulkDownloadProgressFragmentActivity.this, info);
                        downloadId = info.getId();
                    }
                    return info;
                }

                @Override
                protected void onPostExecute(BulkDownloadInfo infoResult) {
                    if (BulkDownloadProgressFragmentActivity.this.isDestroyed()) {
                        return;
                    }
                    if (infoResult != null) {
                        // Kept so showBlockedFragment can rebuild the task, because pendingInfo is
                        // null on this path.
                        restoredInfo = infoResult;
                        controller = new LongRunningTaskConnection(BulkDownloadProgressFragmentActivity.this, null, BulkDownloadProgressFragmentActivity.this);
                    } else {
                        Toast.makeText(BulkDownloadProgressFragmentActivity.this, MapAppStrings.bulk_download_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        } else if (savedInstanceState == null) {
            // With no start or restart extra, only the progress fragment is shown and no
            // controller is created. On re-creation the fragment manager restores the fragment
            // instead.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new BulkDownloadProgressFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects without cancelling, so the download continues after the screen closes.
        LongRunningTaskConnection mdm = controller;
        if (mdm != null) {
            mdm.disconnect();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LongRunningTaskConnection mdm = controller;
            // Back finishes directly only when a controller exists and reports its task finished.
            // Otherwise, including before the controller exists, a yes/no confirmation is shown
            // and the key is consumed.
            if (mdm != null && mdm.isTaskFinished()) {
                finish();
            } else {
                MessageDialog dlg = new MessageDialog();
                Bundle args = new Bundle();
                args.putString("msg", getString(MapAppStrings.confirm_cancel_bulk_download));
                args.putString("bt.pos.txt", getString(MapAppStrings.yes));
                args.putString("bt.neg.txt", getString(MapAppStrings.no));
                args.putInt("action", 45654);
                dlg.setArguments(args);
                DialogHelper.showDialog(this, dlg);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requests a reverse-geocoding result for the point and returns the first value found among
     * county, state, country and continent in its "address" object. Any failure, such as network
     * errors, bad JSON or a missing "address", is logged and yields null, which makes locName use
     * coordinates.
     */
    private String AddressLookup(GeoPoint point) {
        String countyName = null;
        try {
            ReverseGeocoder addrLookup = new ReverseGeocoder(BulkDownloadProgressFragmentActivity.this);
            String url = addrLookup.buildRequestUrl(point.getLatitude(), point.getLongitude());
            String result = HttpHelper.readString(HttpHelper.INSTANCE, url, null, 0, 0, 14, null);

            JSONObject raw = new JSONObject(result);
            JSONObject adr = raw.getJSONObject("address");
            countyName = ReverseGeocoder.Companion.getFirstValue(adr, "county", "state", "country", "continent");
        } catch (Exception e) {
            Logger.logException(e, null, 2, null);
        }
        return countyName;
    }
}
