/*
 * Maps string resource ids for the GPS-disabled prompt, the status hints and the track messages
 * onto static int fields. The fields hold ids, not text, and each value is read from the generated
 * string constants once, when the class is first initialized.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class BlockE {
    public static int gpsDisabledMessage = com.miberen.mapapp.R.string.gpsDisabledMessage;
    public static int gpsDisabledTitle = com.miberen.mapapp.R.string.gpsDisabledTitle;
    public static int hintActiveHeader = com.miberen.mapapp.R.string.hintActiveHeader;
    public static int hintGoto = com.miberen.mapapp.R.string.hintGoto;
    public static int hintNothingActive = com.miberen.mapapp.R.string.hintNothingActive;
    public static int hintServiceActive = com.miberen.mapapp.R.string.hintServiceActive;
    public static int hintTrackRecording = com.miberen.mapapp.R.string.hintTrackRecording;
    public static int trackDeleted = com.miberen.mapapp.R.string.trackDeleted;
    public static int trackRecordFinished = com.miberen.mapapp.R.string.trackRecordFinished;
}
