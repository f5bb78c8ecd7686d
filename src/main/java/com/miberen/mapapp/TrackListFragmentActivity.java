package com.miberen.mapapp;

/**
 * Track list activity.
 *
 */
public final class TrackListFragmentActivity extends BaseFragmentActivity {

    @Override
    public FragmentFactory<?> createListFragment() {
        return new TrackListFragment();
    }
}
