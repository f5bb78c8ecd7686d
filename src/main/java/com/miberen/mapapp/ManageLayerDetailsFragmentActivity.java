package com.miberen.mapapp;

import androidx.fragment.app.Fragment;

/**
 * Simple activity to run a {@link TileCacheFragment} (details of one map layer, extra "layerId")
 * on screens without a detail pane.
 */
public final class ManageLayerDetailsFragmentActivity extends BaseFragmentActivity {

	@Override
	public Fragment createListFragment() {
		return new TileCacheFragment();
	}
}
