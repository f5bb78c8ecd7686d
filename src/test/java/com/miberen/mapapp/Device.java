package com.miberen.mapapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import org.robolectric.RuntimeEnvironment;

/** The host's part: what a device with the Play Store has, which Robolectric's package manager lacks. */
final class Device {
    private Device() {
    }

    /** Registers the Play Store's billing service, so the billing stand-in can connect (it answers unpaid). */
    static void installPlayStore() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
    }
}
