package com.miberen.mapapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import org.robolectric.Robolectric;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import androidx.preference.PreferenceManager;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import standin.StandInServer;

/** The host's part: what a device with the Play Store has, which Robolectric's package manager lacks. */
final class Device {
    private Device() {
    }

    /** A device with the Play Store and free storage. */
    static void setUp() {
        warmJniCache();
        installPlayStore();
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // as Android: unbinding tells the client nothing (Robolectric's default calls onServiceDisconnected)
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        bindable(TrackingService.class);
        bindable(com.miberen.mapapp.lrt.LongRunningTaskService.class);
        bindable(com.miberen.mapapp.download.ADownloadService.class);
        // as Android does at the app's start: the manifest's providers (the app's shared files, Picasso's context)
        android.content.pm.ProviderInfo files = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveContentProvider("com.miberen.australia.SharedFilesProvider", android.content.pm.PackageManager.GET_META_DATA);
        files.grantUriPermissions = true; // as the manifest says (Robolectric's reading of it leaves it out)
        Robolectric.buildContentProvider(androidx.core.content.FileProvider.class).create(files);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.miberen.australia.com.squareup.picasso");
        // a spinner tells its listener of a selection only when it changes, as Android does
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * A device's runtime has its JNI class cache (libnativehelper's JniConstants) set up before any app runs. The
     * host runtime sets it up on first use, which aborts the JVM when two of the app's threads use it first at once;
     * so the host uses it once here, on the main thread.
     */
    private static void warmJniCache() {
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    /** As Android does on bindService: creates the app's service and hands its binder to the caller. */
    private static void bindable(Class<? extends Service> service) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, service);
        IBinder binder = Robolectric.setupService(service).onBind(new Intent().setComponent(name));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), name, binder);
    }

    /** Registers the Play Store's billing service, so the billing stand-in can connect (it answers unpaid), and its store listing. */
    static void installPlayStore() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
        // the store app opens market: links (store listings)
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName())), store);
    }

    /** Starts the stand-in for the outside hosts and points the app's setting (pref_service_base_url) at it. */
    static StandInServer outsideHosts() throws IOException {
        StandInServer server = StandInServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("pref_service_base_url", server.baseUrl()).commit();
        return server;
    }
}
