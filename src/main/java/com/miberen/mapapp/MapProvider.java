/*
 * Singleton reporting the current map store, fixed to GOOGLE since no code here changes it.
 */
package com.miberen.mapapp;

public final class MapProvider {

    public static final MapProvider INSTANCE = new MapProvider();

    private static MapStore currentStore = MapStore.GOOGLE;

    private MapProvider() {
    }

    public final MapStore getStore() {
        return MapProvider.currentStore;
    }
}
