package base;

/** Resource ids (fields point at the app's R). */
public abstract class BaseStrings {
    public static int invalid_value = com.miberen.mapapp.R.string.invalid_value;
}
