/* Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): callback of MobileAds.initialize. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
