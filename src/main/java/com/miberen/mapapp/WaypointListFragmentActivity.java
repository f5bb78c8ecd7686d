/*
 * Waypoint picker activity that returns the chosen waypoints' ids to its caller and then finishes.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

import geo.Waypoint;
import geo.FolderItem;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class WaypointListFragmentActivity extends BaseFragmentActivity {

    /**
     * Send back the result, e.g. the selected waypoint.
     *
     * @param wp The selected waypoint.
     */
    public final void returnWaypoint(Waypoint wp) {
        // A null waypoint is ignored and the activity stays open.
        if (wp != null)
            returnWaypoints(CollectionsKt.arrayListOf(wp));
    }

    public final void returnWaypoints(ArrayList<Waypoint> wps) {
        // A null or empty list sets no result and does not finish.
        if (wps != null && wps.size() > 0) {
            // Reuses the launching intent as result data, so its original extras go back along
            // with the ids.
            Intent data = getIntent();
            data.putExtra("wps_ids", FolderItem.Companion.toIdArray(new ArrayList<FolderItem>(wps)));

            setResult(RESULT_OK, data);

            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initBeforeCreate has to run before super.onCreate.
        initBeforeCreate();

        super.onCreate(savedInstanceState);
    }

    @Override
    public WaypointListFragment createListFragment() {
        return new WaypointListFragment();
    }

}
