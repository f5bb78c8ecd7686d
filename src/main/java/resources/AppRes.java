package resources;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    public static abstract class CommonStrings {
        public static int unexpected_error = com.miberen.mapapp.R.string.unexpected_error;
    }
}
