/*
 * Holds dimension resource ids as public static fields, each copied from the field of the same
 * name in the app's R.dimen when the class is first initialized; nothing here reads a dimension
 * value.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class AppDimenRes {
    public static int arrow_max_size = com.miberen.mapapp.R.dimen.arrow_max_size;
    public static int dot_size = com.miberen.mapapp.R.dimen.dot_size;
    public static int label_text_size = com.miberen.mapapp.R.dimen.label_text_size;
    public static int small_gap = com.miberen.mapapp.R.dimen.small_gap;
    public static int stroke_miter = com.miberen.mapapp.R.dimen.stroke_miter;
    public static int stroke_width = com.miberen.mapapp.R.dimen.stroke_width;
    public static int title_text_size = com.miberen.mapapp.R.dimen.title_text_size;
}
