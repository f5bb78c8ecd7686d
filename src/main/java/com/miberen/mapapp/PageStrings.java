package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class PageStrings {
    public static abstract class anim {
        public static int fade_in = com.miberen.mapapp.R.anim.fade_in;
        public static int fade_out = com.miberen.mapapp.R.anim.fade_out;
    }
    public static abstract class layout {
        public static int ad_drag_layout = com.miberen.mapapp.R.layout.ad_drag_layout;
    }
}
