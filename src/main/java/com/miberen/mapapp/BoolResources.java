package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class BoolResources {
    public static int inAppRatingEnabled = com.miberen.mapapp.R.bool.inAppRatingEnabled;
}
