package com.miberen.mapapp.resources;

/** Resource ids (fields point at the app's R). */
public abstract class Anim {
    public static int collapse = com.miberen.mapapp.R.anim.collapse;
    public static int expand = com.miberen.mapapp.R.anim.expand;
}
