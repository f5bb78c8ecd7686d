package com.miberen.mapapp;

/**
 * Resource identifier values; each field is named after the value it holds.
 */
public abstract class ResourceIdGroup {

    public static int resId2131361840 = 2131361840;

    public static int resId2131361864 = 2131361864;

    public static int resId2131361866 = 2131361866;

    public static int resId2131361868 = 2131361868;
    public static int max_routes = com.miberen.mapapp.R.integer.max_routes;
}
