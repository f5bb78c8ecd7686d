/*
 * Hosts CachedMapDetailsFragment full-screen and passes the Intent extras to it as the fragment's
 * arguments.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Simple activity to run a {@link CachedMapDetailsFragment}.
 */
public final class CachedMapDetailsFragmentActivity extends BaseFragmentActivity {

	public CachedMapDetailsFragmentActivity() {
		super(0, 1, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on a fresh start; after re-creation the fragment manager restores the existing
		// fragment.
		if(savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			Fragment f = new CachedMapDetailsFragment();
			Intent i = getIntent();
			f.setArguments(i.getExtras());
			ft.replace(android.R.id.content, f).commit();
		}
	}
}
