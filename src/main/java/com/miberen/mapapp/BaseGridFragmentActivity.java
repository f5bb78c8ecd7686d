package com.miberen.mapapp;

import androidx.fragment.app.Fragment;

/**
 * Hosts one grid fragment, made by {@link #createGridFragment()}, full screen (see {@link BaseFragmentActivity}).
 */
public abstract class BaseGridFragmentActivity extends BaseFragmentActivity {

    /**
     * @return the grid fragment to show.
     */
    public abstract BaseGridFragment<?> createGridFragment();

    @Override
    public Fragment createListFragment() {
        return createGridFragment();
    }
}
