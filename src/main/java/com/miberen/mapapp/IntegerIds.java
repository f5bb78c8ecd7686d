package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class IntegerIds {
    public static int eligible_zoom_threshold = com.miberen.mapapp.R.integer.eligible_zoom_threshold;
}
