package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class AppIntegers {
    public static int fadeAnimDuration = com.miberen.mapapp.R.integer.fadeAnimDuration;
}
