/*
 * Stand-in for the old Google ads consent library (com.google.android.ads.consent:consent-library): a consent
 * form that loads at once and, when shown, closes again leaving the consent status unchanged.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private ConsentForm(Builder b) {
        this.context = b.context;
        this.listener = b.listener;
    }

    public void load() {
        if (listener != null) main.post(listener::onConsentFormLoaded);
    }

    public void show() {
        if (listener == null) return;
        main.post(() -> {
            listener.onConsentFormOpened();
            // Reports FALSE for ad-free even after withAdFreeOption.
            listener.onConsentFormClosed(ConsentInformation.getInstance(context).getConsentStatus(), Boolean.FALSE);
        });
    }

    public boolean isShowing() { return false; }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) { this.listener = listener; return this; }

        /**
         * All three options are ignored, whereas the library's form offers the chosen ones to the
         * user and reports the status picked.
         */
        public Builder withPersonalizedAdsOption() { return this; }

        public Builder withNonPersonalizedAdsOption() { return this; }

        public Builder withAdFreeOption() { return this; }

        public ConsentForm build() { return new ConsentForm(this); }
    }
}
