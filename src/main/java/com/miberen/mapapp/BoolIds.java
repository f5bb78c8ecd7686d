package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class BoolIds {
    public static int details_available = com.miberen.mapapp.R.bool.details_available;
    public static int photoSupport = com.miberen.mapapp.R.bool.photoSupport;
}
