package app.caps;

/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    public static abstract class CommonStrings {
        public static int errorMessage = com.miberen.mapapp.R.string.errorMessage;
    }
}
