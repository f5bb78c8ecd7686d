package app;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    public static abstract class CommonStrings {
        public static int generic_error = com.miberen.mapapp.R.string.generic_error;
    }
}
