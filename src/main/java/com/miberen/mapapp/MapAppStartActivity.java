package com.miberen.mapapp;

import app.util.DialogHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.miberen.mapapp.dlg.CacheRootDialog;
import com.miberen.mapapp.dlg.MessageDialog;
import com.miberen.mapapp.dlg.StorageDialog;
import com.miberen.mapapp.messages.MessageChecker;
import com.miberen.mapapp.tiles.TiledMapLayerFactory;
import com.miberen.mapapp.util.AppUtils;
import com.miberen.mapapp.util.DayNightHelper;
import com.miberen.mapapp.util.FileUtil;
import com.miberen.mapapp.util.FlagUtils;
import com.miberen.mapapp.util.Logger;
import com.miberen.mapapp.util.PreferenceDefaults;
import com.miberen.mapapp.util.ScreenStateHelper;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MapAppStartActivity extends FragmentActivity implements MessageDialog.DialogListener, LicenseAcceptListener, CacheRootDialog.CacheRootListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private boolean showNewMessages;
    private boolean firstStart;
    private ProgressBar prgBar;
    private TextView prgStatusTV;

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Handle the storage state and is depending on to go on with other dialogs or starting the app.
     *
     * @param resultFlags the flags holding the state.
     */
    @SuppressLint("NewApi")
    private void handleStorageState(int resultFlags) {

        ScreenStateHelper.INSTANCE.lockScreenOrientation(this, false);

        if (resultFlags == 0) {
            startMapActivity();
        } else {
            if (FlagUtils.INSTANCE.isSet(resultFlags, 2)) {
                MessageDialog f = new MessageDialog();
                Bundle args = new Bundle();
                args.putString("title", getString(MapAppStrings.low_space_title));
                args.putString("msg", getString(MapAppStrings.low_space_msg));
                args.putString("bt.pos.txt", getString(MapAppStrings.exit));
                args.putString("bt.neg.txt", getString(MapAppStrings.proceed));
                args.putInt("action", 1);
                f.setArguments(args);
                DialogHelper.showDialog(getSupportFragmentManager(), f, true);
            } else if (FlagUtils.INSTANCE.isSet(resultFlags, 1)) {

                boolean foundMultipleCacheRoots = false;
                if (Build.VERSION.SDK_INT >= 19) {
                    TileStorage tileStorage = TileStorage.INSTANCE;
                    if (tileStorage.findCacheRootCandidates(this) != null) {
                        Fragment cacheDirDialog = new StorageDialog();
                        Bundle args = new Bundle();
                        args.putInt("action", 3);
                        args.putString("bt.neg.txt", getString(MapAppStrings.proceed));
                        args.putString("bt.pos.txt", getString(MapAppStrings.select_cache_root));
                        cacheDirDialog.setArguments(args);
                        FragmentManager fm = getSupportFragmentManager();
                        fm.beginTransaction().add(cacheDirDialog, "dialog").commitAllowingStateLoss();
                        foundMultipleCacheRoots = true;
                    }
                }

                if (!foundMultipleCacheRoots) {
                    MessageDialog mounDialog = new MessageDialog();
                    Bundle args = new Bundle();
                    args.putString("title", getString(MapAppStrings.cache_root_unavailable_title));
                    args.putString("msg", getString(MapAppStrings.cache_root_unavailable_msg));
                    args.putString("bt.pos.txt", getString(MapAppStrings.select_cache_root));
                    args.putString("bt.neg.txt", getString(MapAppStrings.proceed));
                    args.putInt("action", 2);
                    mounDialog.setArguments(args);
                    DialogHelper.showDialog(getSupportFragmentManager(), mounDialog, true);
                }
            }
        }

    }

    private void showCacheRootDialog() {
        CacheRootDialog dlg = new CacheRootDialog();
        dlg.setStyle(DialogFragment.STYLE_NORMAL, MapAppStyles.CacheRootDialogStyle);
        dlg.show(getSupportFragmentManager(), "dlg.cache_root");
    }

    private void openCacheRootSelection() {
        Intent intent = new Intent(this, CacheRootSelectionActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * This method gets called when the user accepted the license.
     */
    @Override
    public void onLicenseAccepted() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("lic.accepted", true);
        editor.apply();

        if (Build.VERSION.SDK_INT >= 19) {
            showCacheRootDialog();
        } else {
            startInitTask();
        }
    }

    @Override
    public void onCacheRootSelected(File cacheRoot) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putString("sdcard.cache.root", cacheRoot.getAbsolutePath());
        ed.putBoolean("cache_selected_from_list", true);
        ed.apply();

        startInitTask();
    }

    private void startInitTask() {
        ScreenStateHelper.INSTANCE.lockScreenOrientation(this, true);
        new InitTask().execute();
    }

    private void startMapActivity() {
        Intent intent = new Intent(this, MapAppSpecificsHolder.getMapAppSpecifics(this).getMapActivityClass());
        if (firstStart) {
            intent.putExtra("frst.strt", true);
        }

        final Intent i = getIntent();
        String action = i.getAction();
        if (action != null && AppShortcuts.Companion.getActions().contains(action)) {
            intent.putExtra("as_action", action);
        }

        if (showNewMessages) {
            Logger.debug$default(Logger.INSTANCE, "Start Map Activity with message list", null, 2, null);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("com.miberen.view.what", "view_new_msgs");
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDialogResult(int i, Intent intent) {
        switch (i) {
            case 1:
            case 2:
            case 3:
            case 5:
                startMapActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogPositive(int action, Intent intent) {
        switch (action) {
            case 1:
            case 5:
                finish();
                break;
            case 2:
            case 3:
                openCacheRootSelection();
                break;
            case 17:
                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, action);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {
            switch (i) {
                case 17:
                    CacheRootDialog cacheRootDialog = (CacheRootDialog) getSupportFragmentManager().findFragmentByTag("dlg.cache_root");
                    if (cacheRootDialog != null) {
                        cacheRootDialog.onStoragePermissionGranted();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDialogNegative(int i) {
        if (i == 5) {
            finish();
        }
    }

    @Override
    public void onDialogCancel() {
        finish();
    }

    @Override
    public void onDialogItem(int i) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences prefs = getPreferences();

        // Day/Night
        DayNightHelper dayNightHelper = DayNightHelper.INSTANCE;
        if (!dayNightHelper.isDayNightSupported(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            dayNightHelper.applyDayNightMode(prefs);
        }

        super.onCreate(savedInstanceState);

        Logger.INSTANCE.init(getApplicationContext());

        PreferenceManager.setDefaultValues(this, MapAppXmls.preferences, false);

        PreferenceDefaults prefsHelper = PreferenceDefaults.INSTANCE;
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_map, false);
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_tracks, false);
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_routes, false);
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_gps, false);
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_units, false);
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_display, false);
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_layers, false);
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_cache, false);
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_navigation, false);
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_general, false);
        prefsHelper.setDefaultValues(this, MapAppXmls.prefs_sensors, false);

        AppPreferences.Companion.getInstance(this).init(this, getPreferences(), false);

        AppUtils localeHelper = AppUtils.INSTANCE;
        if (localeHelper.isCustomLocaleSupported()) {
            String customLocaleValue = prefs.getString("cb_custom_locale", null);
            if (customLocaleValue != null && !"default".equals(customLocaleValue)) {
                if (!customLocaleValue.equals(localeHelper.getLocale(getBaseContext()))) {
                    //- update the locale
                    localeHelper.applyLocale(getBaseContext(), customLocaleValue);
                }
            }
        }

        setContentView(MapAppLayouts.activity_start);

        prgBar = (ProgressBar) findViewById(MapAppIds.prg_bar);
        prgBar.setMax(10);
        prgBar.setProgress(1);

        prgStatusTV = (TextView) findViewById(MapAppIds.tv_progress);

        if (savedInstanceState == null) {
            // have we already run?
            firstStart = !prefs.getBoolean("lic.accepted", false);

            if (firstStart) {

                FragmentManager fragmentManager = getSupportFragmentManager();
                final Fragment fragment = new LicenseFragment();

                boolean euVersion = getResources().getBoolean(MapAppBools.eu_ad_consent);
                boolean euVersionStarted = false;

                if (euVersion) {

                    Context ctx = getApplicationContext();
                    MapAppComponent mas = MapAppSpecificsHolder.getMapAppSpecifics(ctx);

                    AdManager adManager = mas.getAdManager(ctx);
                    if (adManager != null) {
                        adManager.requestConsentInfo(ctx, new Function1<AdConsentInfo, Unit>() {
                            @Override
                            public Unit invoke(final AdConsentInfo adConsentInfo) {
                                Logger.debug$default(Logger.INSTANCE, "adConsentInfo: " + adConsentInfo, null, 2, null);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adConsentInfo.isEuConsentRequired()) {
                                            Bundle args = new Bundle();
                                            args.putBoolean("euAdsConsentTab", true);
                                            fragment.setArguments(args);
                                        }
                                        fragmentManager.beginTransaction().add(MapAppIds.lic_container, fragment, "lic").commitAllowingStateLoss();
                                    }
                                });
                                return Unit.INSTANCE;
                            }
                        });
                        euVersionStarted = true;
                    }
                }

                if (!euVersionStarted) {
                    fragmentManager.beginTransaction().add(MapAppIds.lic_container, fragment, "lic").commit();
                }

            } else {
                startInitTask();
            }

            int appStartCounter = prefs.getInt("app_sc", 0) + 1;
            prefs.edit().putInt("app_sc", appStartCounter).apply();

        }

    }

    private final class InitTask extends AsyncTask<Void, Integer, Integer> {
        private int resultFlags;

        private final Context appContext = getApplicationContext();
        private final MapAppComponent appSpecifics = MapAppSpecificsHolder.getMapAppSpecifics(appContext);

        @Override
        protected Integer doInBackground(Void... voids) {
            resultFlags = 0;
            try {
                publishProgress(1);
                appSpecifics.initialize();

                //- Cache Dir
                publishProgress(3);

                reportStep();

                final TileStorage tileStorage = TileStorage.INSTANCE;
                File cacheRoot = tileStorage.getCacheRoot(appContext);
                final FileUtil fileUtils = FileUtil.INSTANCE;
                if (fileUtils.ensureDirExists(cacheRoot)) {
                    if (cacheRoot.exists()) {
                        long free = fileUtils.getFreeSpace(cacheRoot);
                        if (free < 1048576L) {
                            resultFlags |= 2; //- less than 1 MiB available
                        }
                    }

                    //- Custom initialization
                    StartupInitializer[] ci = appSpecifics.getStartupInitializers(MapAppStartActivity.this);
                    if (ci != null && ci.length > 0) {
                        for (StartupInitializer initializer : ci) {
                            initializer.initialize(appContext, cacheRoot);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= 11) {
                        boolean gotBSParams = getPreferences().getBoolean("bs.inited", false);
                        if (!gotBSParams) {
                            // determine best maptile scale
                            Display display = getWindowManager().getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);
                            float density = metrics.density;

                            float scale = tileStorage.getBestMapScale(density, 2);

                            SharedPreferences.Editor editor = getPreferences().edit();
                            editor.putFloat("map.scale", scale);
                            editor.putBoolean("bs.inited", true);
                            editor.apply();
                        }
                    }
                    reportStep();

                    publishProgress(4);
                    Math.max(0L, getPreferences().getLong("map.layer.id", -1L));
                    TiledMapLayerFactory.Companion.getInstance(appContext);

                    publishProgress(5);
                    appSpecifics.onAppStart(appContext);

                    boolean checkForMessages = getResources().getBoolean(MapAppBools.check_for_messages);
                    if (checkForMessages) {
                        publishProgress(6);
                        MessageChecker actionHandler = appSpecifics.getMessageChecker();
                        MessageChecker.PendingAction action = actionHandler != null ? actionHandler.check(appContext, getIntent().getExtras()) : null;
                        if (action != null) {
                            // does not return normally
                            action.perform();
                        } else {
                            showNewMessages = false;
                        }
                    }
                    reportStep();

                    publishProgress(7);
                    Intent i = new Intent(MapAppStartActivity.this, TrackingService.class);
                    startService(i);
                    reportStep();

                    publishProgress(9);

                } else {
                    resultFlags |= 1; // resultFlags: Cache root could not be created...
                }
            } catch (Exception e) {
                Logger.error$default(e, null, 2, null);
            }

            return resultFlags;
        }

        // called between the init steps, does nothing
        private void reportStep() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = values[0];
            prgBar.setProgress(progress);
            switch (progress) {
                case 2:
                case 3:
                    prgStatusTV.setText(getString(MapAppStrings.preparing_cache));
                    break;

                case 4:
                    break;

                case 5:
                    break;

                case 6:
                    prgStatusTV.setText("Checking for new messages...");
                    break;

                case 7:
                    break;

                case 9:
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            onInitComplete(result);
        }

        protected void onInitComplete(int result) {

            boolean activityAlive = AppUtils.INSTANCE.isActivityAlive(MapAppStartActivity.this);
            if (!activityAlive) return;
            // set up the IAB helper...

            BillingHelper billingHelper = appSpecifics.getBillingHelper(getApplication());

            boolean billingAvailable = billingHelper.isAvailable(MapAppStartActivity.this);

            if (billingAvailable) {

                billingHelper.setup(getApplication(), new BillingHelper.InitListener() {
                    @Override
                    public void onInitFinished(BillingHelper.InitResult initResult) {
                        if (isFinishing()) return;

                        Logger.debug$default(Logger.INSTANCE, "IAB setup finished with state " + initResult, null, 2, null);

                        if (initResult.getType() != BillingHelper.InitResult.Type.ERROR) {
                            // Hooray, IAB is fully set up.
                            handleStorageState(result);

                        } else {
                            MessageDialog msgDlg = new MessageDialog();
                            Bundle args = new Bundle();
                            args.putString("title", getString(MapAppStrings.iab_title));
                            args.putString("msg", initResult.getMessage());
                            args.putString("bt.pos.txt", getString(MapAppStrings.exit));
                            args.putString("bt.neg.txt", getString(MapAppStrings.proceed));
                            args.putInt("action", 5);
                            msgDlg.setArguments(args);
                            DialogHelper.showDialog(getSupportFragmentManager(), msgDlg, true);
                        }
                    }

                });
            } else {
                MessageDialog msgDlg = new MessageDialog();
                Bundle args = new Bundle();
                args.putString("title", getString(MapAppStrings.iab_title));
                args.putString("msg", getString(MapAppStrings.iab_unavailable_msg));
                args.putString("bt.pos.txt", getString(MapAppStrings.exit));
                args.putBoolean("dlg_cnc", false);
                args.putBoolean("bt.neg.visible", false);
                args.putInt("action", 5);
                msgDlg.setArguments(args);
                DialogHelper.showDialog(getSupportFragmentManager(), msgDlg, true);
            }

        }
    }

}
