package com.miberen.mapapp;

import geo.BoundingBox;

/**
 * Meta data of a local tile store (MBTiles database, vector map file, ...), read when the store
 * is opened: zoom range, covered area, tile format and whether the store can be used.
 */
public abstract class TileProvider {

    /** The lowest zoom level of the store, -1 if unknown. */
    public int getMinZoom() {
        return -1;
    }

    /** The highest zoom level of the store, -1 if unknown. */
    public int getMaxZoom() {
        return -1;
    }

    /** The highest zoom level the store holds tiles for, -1 if unknown. */
    public int getMaxNativeZoom() {
        return getMaxZoom();
    }

    /** The zoom level to show the store at first, -1 if the store names none. */
    public int getZoomLevel() {
        return -1;
    }

    /** The area the store covers, null if unknown. */
    public BoundingBox getBoundingBox() {
        return null;
    }

    /** The area the store covers, null if unknown. */
    public BoundingBox getBounds() {
        return getBoundingBox();
    }

    /** The image format of the tiles (e.g. "png"), null if unknown. */
    public String getFormat() {
        return null;
    }

    /** The name the store gives itself, null if none. */
    public String getMapName() {
        return null;
    }

    /** Whether the store could be opened, with the error message if not. */
    public abstract StoreProvider.StoreProviderConfig getStatus();
}
