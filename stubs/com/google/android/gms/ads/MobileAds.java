/* Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by Maven Central): initialising completes at once with no ad adapters. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onInitializationComplete(new InitializationStatus(new HashMap<>())));
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }
}
