package com.miberen.mapapp.resources;

/** Resource ids (fields point at the app's R). */
public abstract class Layout {
    public static int titled_group_content = com.miberen.mapapp.R.layout.titled_group_content;
    public static int titled_group_title = com.miberen.mapapp.R.layout.titled_group_title;
}
