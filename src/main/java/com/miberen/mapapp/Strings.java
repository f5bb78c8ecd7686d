package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class Strings {
    public static int doNotShowAgain = com.miberen.mapapp.R.string.doNotShowAgain;
    public static int systemCheckHint = com.miberen.mapapp.R.string.systemCheckHint;
}
