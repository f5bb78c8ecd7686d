package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class ArrayIds {
    public static int imageExtensions = com.miberen.mapapp.R.array.imageExtensions;
    public static int tilingSchemes = com.miberen.mapapp.R.array.tilingSchemes;
}
