package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class AppIds {
    public static int webview = com.miberen.mapapp.R.id.webview;
}
