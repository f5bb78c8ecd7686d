package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class AppColors {
    public static int routeColor = com.miberen.mapapp.R.color.routeColor;
    public static int routeSignFill = com.miberen.mapapp.R.color.routeSignFill;
    public static int routeSignStroke = com.miberen.mapapp.R.color.routeSignStroke;
}
