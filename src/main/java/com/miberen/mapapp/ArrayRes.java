/*
 * Holds array resource ids for coordinate entry values, excluded route profiles and route colors,
 * copied into static fields when the class first loads.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class ArrayRes {
    public static int coord_entry_values = com.miberen.mapapp.R.array.coord_entry_values;
    public static int excluded_route_profiles = com.miberen.mapapp.R.array.excluded_route_profiles;
    public static int routeColors = com.miberen.mapapp.R.array.routeColors;
    public static int routeNavigationColors = com.miberen.mapapp.R.array.routeNavigationColors;
}
