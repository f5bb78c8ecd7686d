/*
 * Abstract hook taking an Android Context and a directory; subclasses supply all the behaviour.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

public abstract class LogInitializer {
   public abstract void initialize(Context context, File dir);
}
