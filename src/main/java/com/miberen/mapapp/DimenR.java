package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class DimenR {
    public static int bboxHandleSize = com.miberen.mapapp.R.dimen.bboxHandleSize;
    public static int bboxLineWidth = com.miberen.mapapp.R.dimen.bboxLineWidth;
    public static int crosshairLineWidth = com.miberen.mapapp.R.dimen.crosshairLineWidth;
}
