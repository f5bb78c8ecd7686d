package com.miberen.mapapp;

import android.os.Bundle;

/**
 * The stored measurements ({@link StoredMeasurementsFragment}), opened from the map's measuring mode.
 */
public final class StoredMeasurementsActivity extends BaseFragmentActivity {

    @Override
    public androidx.fragment.app.Fragment createListFragment() {
        return new StoredMeasurementsFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.measurements);
    }
}
