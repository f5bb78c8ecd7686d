package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class LayoutResIDs {
    public static int route_details = com.miberen.mapapp.R.layout.route_details;
}
