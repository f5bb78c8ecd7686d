package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    public static abstract class BoolResources {
        public static int vertical_datafields = com.miberen.mapapp.R.bool.vertical_datafields;
    }
}
