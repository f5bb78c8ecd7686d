package com.miberen.mapapp;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

/**
 * Hosts one list fragment, made by {@link #createListFragment()}, full screen (android.R.id.content)
 * with up navigation (from {@link BaseLayoutActivity}); the intent extras become the fragment's
 * arguments. Subclasses that add their fragment themselves return null there.
 */
public abstract class BaseFragmentActivity extends BaseLayoutActivity {

    public BaseFragmentActivity() {
        super();
    }

    /**
     * Old form of the constructor.
     *
     * @param layoutResId the content layout, 0 for none (the fragment fills the content view)
     * @param flags       not used
     * @param extra       not used
     */
    public BaseFragmentActivity(int layoutResId, int flags, Object extra) {
        super(layoutResId == 0 ? -1 : layoutResId);
    }

    /**
     * @return the fragment to show, or null when the subclass adds its own.
     */
    public Fragment createListFragment() {
        return null;
    }

    /**
     * Call before super.onCreate: the contextual action bar of the list overlays the action bar.
     */
    protected void initBeforeCreate() {
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment f = createListFragment();
            if (f != null) {
                f.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
            }
        }
    }
}
