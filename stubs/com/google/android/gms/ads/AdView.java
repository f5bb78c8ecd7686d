/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): a banner view. There is no ad
 * network here: loadAd reports "no fill" to the listener and the view stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public ResponseInfo getResponseInfo() { return null; }

    public void loadAd(AdRequest request) {
        main.post(() -> {
            AdListener l = adListener;
            if (l != null) l.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        adListener = null;
    }
}
