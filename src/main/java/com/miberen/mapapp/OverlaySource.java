package com.miberen.mapapp;

/**
 * A source of tiles on a server: builds the url of each tile (see {@link TileSource}).
 */
public interface OverlaySource {

    /**
     * Get the zoom level the source starts at.
     *
     * @return The zoom level.
     */
    int getZoomLevel();

    /**
     * Get the min zoom level of the source.
     *
     * @param zoomLevel The zoom level.
     * @return The min zoom.
     */
    int getMinZoom(int zoomLevel);

    /**
     * Get the max zoom level of the source.
     *
     * @param zoomLevel The zoom level.
     * @return The max zoom.
     */
    int getMaxZoom(int zoomLevel);

    /**
     * Get the base url of the source.
     *
     * @return The base url.
     */
    String getUrl();

    /**
     * Get the name of the url scheme, e.g. "osm".
     *
     * @return The provider name.
     */
    String getProviderName();

    /**
     * Builds the url of a tile.
     *
     * @param x    The tile x.
     * @param y    The tile y.
     * @param zoom The zoom level.
     * @return The url.
     */
    String buildTileUrl(long x, long y, int zoom);

    /**
     * The first tile column of the source at the given zoom level.
     */
    default int getMinTileX(int zoom) {
        return 0;
    }

    /**
     * The first tile row of the source at the given zoom level.
     */
    default int getMinTileY(int zoom) {
        return 0;
    }
}
