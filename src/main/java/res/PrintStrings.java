package res;

/** Resource ids (fields point at the app's R). */
public abstract class PrintStrings {
    public static int printJobName = com.miberen.mapapp.R.string.printJobName;
}
