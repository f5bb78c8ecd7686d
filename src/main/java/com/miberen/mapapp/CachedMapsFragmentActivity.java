/*
 * Hosts CachedMapsFragment with the Intent extras as its arguments, and opens the bulk download
 * progress screen when the task status callback asks for it.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.miberen.mapapp.lrt.LongRunningTaskStatus;

/**
 * Hosting the {@link CachedMapsFragment}.
 */
public final class CachedMapsFragmentActivity extends BaseFragmentActivity implements LongRunningTaskStatus.Callback {

    public CachedMapsFragmentActivity() {
        super(0, 1, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on re-creation, where the restored fragment is kept.
        if (savedInstanceState == null) {
            Fragment f = new CachedMapsFragment();
            Intent i = getIntent();
            f.setArguments(i.getExtras());
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().replace(android.R.id.content, f).commit();
        }
    }

    @Override
    public void showTaskProgress() {
        // The Intent carries no extras, so BulkDownloadProgressFragmentActivity takes its
        // no-extras path and only shows the progress fragment.
        Intent dlIntent = new Intent(this, BulkDownloadProgressFragmentActivity.class);
        startActivity(dlIntent);
    }
}
