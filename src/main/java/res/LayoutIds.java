/*
 * Holds layout resource ids read from R.layout at class initialization; some field names are camel
 * case while the R entries use underscores, such as activityFragmentContainer for
 * activity_fragment_container.
 */
package res;

/** Resource ids (fields point at the app's R). */
public abstract class LayoutIds {
    public static int activityFragmentContainer = com.miberen.mapapp.R.layout.activity_fragment_container;
    public static int expandableTitledLayout = com.miberen.mapapp.R.layout.expandable_titled_layout;
    public static int v_att_titled_group_title = com.miberen.mapapp.R.layout.v_att_titled_group_title;
    public static int v_att_titled_group_wrapper = com.miberen.mapapp.R.layout.v_att_titled_group_wrapper;
}
