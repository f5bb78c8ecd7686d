package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.route.RouteInstructionsFragment;

public final class RouteInstructionsListFragmentActivity extends BaseLayoutActivity {

    public RouteInstructionsListFragmentActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new RouteInstructionsFragment();
            Intent activityIntent = getIntent();
            fragment.setArguments(activityIntent.getExtras());

            ft.replace(android.R.id.content, fragment).commit();
        }

    }

}
