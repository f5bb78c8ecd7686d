package com.miberen.mapapp;

/** Data-binding property ids (the BR of the layer import screens): 0 is "all properties", the rest in name order. */
public abstract class BindingIds {
    public static int _all = 0;
    public static int baseUrl = 1;
    public static int cachable = 2;
    public static int layerName = 3;
    public static int localCacheName = 4;
    public static int overlay = 5;
    public static int persistable = 6;
    public static int selectedLayerIndex = 7;
    public static int termsOfUseHref = 8;
    public static int termsVisibility = 9;
    public static int termsVisible = 10;
    public static int tilingSchemeIndex = 11;
    public static int urlSuffix = 12;
}
