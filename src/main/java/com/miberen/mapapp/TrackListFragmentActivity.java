/*
 * Activity whose list fragment is a new TrackListFragment.
 */
package com.miberen.mapapp;

/**
 * Track list activity.
 *
 */
public final class TrackListFragmentActivity extends BaseFragmentActivity {

    @Override
    public androidx.fragment.app.Fragment createListFragment() {
        return new TrackListFragment();
    }
}
