package res;

/** Resource ids (fields point at the app's R). */
public abstract class LabelFormatter {
    public static int activity_dynamic_feature_test = com.miberen.mapapp.R.layout.activity_dynamic_feature_test;
}
