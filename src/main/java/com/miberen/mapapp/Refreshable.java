package com.miberen.mapapp;

/**
 * An interface to be implemented by components whose displayed data can be refreshed.
 */
public interface Refreshable {

    /**
     * Trigger a refresh.
     */
    void refresh();
}
