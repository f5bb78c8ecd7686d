package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class AppPlurals {
    public static int citiesCount = com.miberen.mapapp.R.plurals.citiesCount;
}
