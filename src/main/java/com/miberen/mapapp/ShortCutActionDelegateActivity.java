package com.miberen.mapapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Connects to the tracking service and starts a track recording
 * when launched with the corresponding shortcut action.
 */
public final class ShortCutActionDelegateActivity extends Activity implements TrackingServiceConnector.ServiceListener {

    private TrackingServiceConnector connector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (connector != null) {
            connector.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        connector = new TrackingServiceConnector(this, this);
    }

    @Override
    public void onServiceReady(ITrackingService trackingService) {
        Intent i = getIntent();
        if (i != null) {

            MapAppSpecificsHolder.getMapAppSpecifics(this);
            String action = i.getAction();

            if ("com.miberen.mapapp.ts_start_trackrecord".equals(action)) {
                trackingService.startTrackRecording();

            } else {
                Toast.makeText(this, MapAppStrings.unsupported_action, Toast.LENGTH_SHORT).show();
            }

            finish();

        }
    }

}
