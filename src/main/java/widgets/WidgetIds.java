package widgets;

/** Resource ids (fields point at the app's R). */
public abstract class WidgetIds {
    public static int fieldButton = com.miberen.mapapp.R.id.fieldButton;
    public static int item_container = com.miberen.mapapp.R.id.item_container;
}
