package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class SharedStrings {
    public static int locationSettingsButton = com.miberen.mapapp.R.string.locationSettingsButton;
    public static int locationSettingsMessage = com.miberen.mapapp.R.string.locationSettingsMessage;
    public static int locationSettingsTitle = com.miberen.mapapp.R.string.locationSettingsTitle;
}
