/* Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the size of a banner in dp. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getWidthInPixels(Context ctx) { return Math.round(width * ctx.getResources().getDisplayMetrics().density); }

    public int getHeightInPixels(Context ctx) { return Math.round(height * ctx.getResources().getDisplayMetrics().density); }

    /** An anchored adaptive banner: full width, height about 15 % of it, between 50 and 90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context ctx, int width) {
        int h = Math.max(50, Math.min(90, Math.round(width * 0.15f)));
        return new AdSize(width, h);
    }
}
