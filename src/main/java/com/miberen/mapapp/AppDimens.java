package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class AppDimens {
    public static int routeSignStrokeWidth = com.miberen.mapapp.R.dimen.routeSignStrokeWidth;
    public static int routeSignTextSize = com.miberen.mapapp.R.dimen.routeSignTextSize;
}
