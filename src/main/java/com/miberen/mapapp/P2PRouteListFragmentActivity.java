package com.miberen.mapapp;

public final class P2PRouteListFragmentActivity extends BaseFragmentActivity {

    @Override
    public androidx.fragment.app.Fragment createListFragment() {
        return new RouteListFragment();
    }

}
