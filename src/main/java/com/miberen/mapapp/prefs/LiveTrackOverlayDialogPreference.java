/*
 * Dialog preference for the live-track style, keyed on pref_live_track_style_color. Its preview
 * overlay is a bitmap or a vector track style, depending on a boolean preference.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.PreferenceManager;

import com.miberen.mapapp.TrackStyle;
import com.miberen.mapapp.TrackStyleBitmap;
import com.miberen.mapapp.TrackStyleVector;
import com.miberen.mapapp.overlay.MapOverlay;

/**
 * DialogPreference-Object for the live-track overlay.
 *
 */
public final class LiveTrackOverlayDialogPreference extends BaseStyleDialogPreference {

    /**
     * Updated each time createPreviewOverlay runs.
     */
    private boolean useBitmapStyle;

    public LiveTrackOverlayDialogPreference(Context ctx, AttributeSet attrs) {
        super(ctx, "pref_live_track_style_color", "", attrs);
    }

    @Override
    protected MapOverlay createPreviewOverlay() {
        Context ctx = getContext();
        Resources res = ctx.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        MapOverlay mo;
        // Defaults to false, so the vector style is used unless the bitmap type is set.
        useBitmapStyle = prefs.getBoolean("pref_live_track_style_type_bc", false);
        if (useBitmapStyle) {
            final int color = getStyleColor();
            // Screen density scales the bitmap style; the vector style uses the stroke width
            // instead.
            float scaleFactor = res.getDisplayMetrics().density;
            // Both styles use the same color and are anchored at the track start.
            TrackStyleBitmap trackStyle = new TrackStyleBitmap(ctx, color, scaleFactor, TrackStyle.Anchor.TRACK_START);
            mo = trackStyle;
        } else {
            // show a simple colored preview line
            final int color = getStyleColor();
            final float strokeWidth = getStrokeWidth();
            TrackStyleVector trackStyle = new TrackStyleVector(ctx, color, strokeWidth, TrackStyle.Anchor.TRACK_START);
            mo = trackStyle;
        }
        return mo;
    }

}
