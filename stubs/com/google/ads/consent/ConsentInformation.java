/*
 * Stand-in for the old Google ads consent library (com.google.android.ads.consent:consent-library, not served
 * by Maven Central): the device is treated as outside the EEA, so the status stays as last set (UNKNOWN at first).
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;
    private ConsentStatus status = ConsentStatus.UNKNOWN;

    private ConsentInformation() {}

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus s = status;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(s));
    }

    public boolean isRequestLocationInEeaOrUnknown() { return false; }

    public ConsentStatus getConsentStatus() { return status; }

    public void setConsentStatus(ConsentStatus status) { this.status = status; }
}
