/*
 * Preference activity built on a PreferenceActivityFactory that forwards each activity result to
 * the application's result handler from MapAppLocator.
 */
package com.miberen.mapapp;

import android.app.Application;
import android.content.Intent;

import com.miberen.mapapp.prefs.BasePreferenceActivity;
import com.miberen.mapapp.prefs.PreferenceActivityFactory;

/**
 * Common preference activity.
 *
 */
public final class V11CommonPreferenceActivity extends BasePreferenceActivity {

	public V11CommonPreferenceActivity() {
		super(new PreferenceActivityFactory());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after the base class has handled the same result.
		MapAppLocator.get(this).getActivityResultHandler(getApplication()).onActivityResult(requestCode, resultCode, data);
	}
}
