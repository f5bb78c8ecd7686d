package com.miberen.mapapp.resources;

/** Resource ids (fields point at the app's R). */
public abstract class Id {
    public static int content_stub = com.miberen.mapapp.R.id.content_stub;
    public static int iv_expandcollapse = com.miberen.mapapp.R.id.iv_expandcollapse;
    public static int title_root = com.miberen.mapapp.R.id.title_root;
    public static int tv_title = com.miberen.mapapp.R.id.tv_title;
}
