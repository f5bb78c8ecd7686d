/*
 * Configuration of a tile layer: a name, plus handling of activity results it requested.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface TileLayerConfig {

    interface InitCallback {
        void onPick(Context ctx, String key);
        void onSelected(String itemName);
    }

    void onActivityResult(Activity requestingActivity, int requestCode, int resultCode, Intent data);

    String getName();
}
