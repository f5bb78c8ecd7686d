package com.miberen.mapapp;

public final class P2PRouteListFragmentActivity extends BaseFragmentActivity {

    @Override
    public BaseListFragment<?> createListFragment() {
        return new P2PRouteListFragment();
    }

}
