package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class PluralIds {
    public static int points = com.miberen.mapapp.R.plurals.points;
    public static int segments = com.miberen.mapapp.R.plurals.segments;
    public static int selectedCount = com.miberen.mapapp.R.plurals.selectedCount;
}
