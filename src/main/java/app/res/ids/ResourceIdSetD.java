package app.res.ids;

/** Resource ids (fields point at the app's R). */
public abstract class ResourceIdSetD {
    public static int webView = com.miberen.mapapp.R.id.webView;
}
