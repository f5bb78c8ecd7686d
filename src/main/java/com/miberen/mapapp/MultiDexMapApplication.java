package com.miberen.mapapp;

import android.content.Context;

import androidx.multidex.MultiDex;

public class MultiDexMapApplication extends MapAppBase {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
