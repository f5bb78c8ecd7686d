/*
 * Finds and caches the app's LayerProvider. The class name is built from the last package segment
 * and instantiated by reflection. When that fails, the class named by a string resource is used
 * instead. getSpecifics fills the shared cache while holding the class lock, and reset clears it.
 */
package com.miberen.mapapp;

import android.content.Context;

import app.util.ErrorLog;

public abstract class MapSettings {

    private static LayerProvider appSpecifics = null;

    public synchronized static LayerProvider getSpecifics(Context ctx) {
        if (appSpecifics == null) {
            appSpecifics = findSpecifics(ctx.getApplicationContext());
            // Reached only when both the derived class and the default class failed to load.
            if (appSpecifics == null) {
                throw new IllegalStateException("Can't get MapAppSpecifics");
            }
        }
        return appSpecifics;
    }

    private static LayerProvider instantiate(final String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // Needs a public no-argument constructor; a failure is logged and null is returned, so
            // the caller can fall back.
            return (LayerProvider) clazz.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            ErrorLog.logException(e);
        }

        return null;
    }

    synchronized static void reset() {
        if (appSpecifics != null) {
            appSpecifics = null;
        }
    }

    private static LayerProvider findSpecifics(final Context ctx) {
        final String packageName = ctx.getPackageName();

        // check if this is the free version
        String filteredPackageName = packageName.endsWith(".free") ? packageName.substring(0,
                packageName.lastIndexOf(".free")) : packageName;

        // Example: a.b.topo.free becomes a.b.topo, then topo, then Topo, giving
        // com.miberen.mapapp.TopoMapAppSpecifics.
        int lastPackageNameIndex = filteredPackageName.lastIndexOf('.');
        if (lastPackageNameIndex != -1) {
            filteredPackageName = filteredPackageName.substring(lastPackageNameIndex + 1);
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(filteredPackageName.substring(0, 1).toUpperCase());
        sb.append(filteredPackageName.substring(1));

        final LayerProvider injected = instantiate("com.miberen.mapapp." + sb + "MapAppSpecifics");

        if (injected == null) {
            // Load the default
            return instantiate(ctx.getString(R.string.default_specifics));
        } else {
            return injected;
        }

    }
}
