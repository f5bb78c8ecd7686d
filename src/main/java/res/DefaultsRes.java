package res;

/** Resource ids (fields point at the app's R). */
public abstract class DefaultsRes {
    public static int inlineLabelStyle = com.miberen.mapapp.R.style.InlineLabelStyle;
    public static int inlineValueStyle = com.miberen.mapapp.R.style.InlineValueStyle;
    public static int labelStyle = com.miberen.mapapp.R.style.LabelStyle;
    public static int valueStyle = com.miberen.mapapp.R.style.ValueStyle;
}
