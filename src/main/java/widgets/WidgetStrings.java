package widgets;

/** Resource ids (fields point at the app's R). */
public abstract class WidgetStrings {
    public static int conversionError = com.miberen.mapapp.R.string.conversionError;
    public static int features = com.miberen.mapapp.R.string.features;
}
