/** Resource ids (fields point at the app's R). */
public abstract class AppRes {
    /**
     * Each nested class is abstract and holds only static fields, so it groups ids by resource
     * type and is never instantiated.
     */
    public static abstract class AnimIds {
        /**
         * Fields are public static but not final, so they are not compile-time constants: they
         * take the R values when the class is first initialized, cannot serve as switch case
         * labels, and any code could reassign them for every reader.
         */
        public static int page_transition_enter = com.miberen.mapapp.R.anim.page_transition_enter;
        public static int page_transition_exit = com.miberen.mapapp.R.anim.page_transition_exit;
    }
    /**
     * These fields hold resource ids, not the booleans; the value comes from Resources.getBoolean
     * and is resolved for the current configuration at that call.
     */
    public static abstract class BoolResources {
        public static int fixed_map_padding = com.miberen.mapapp.R.bool.fixed_map_padding;
        public static int isWide = com.miberen.mapapp.R.bool.isWide;
    }
    /**
     * String ids; the text comes from Context.getString or Resources.getString in the current
     * locale.
     */
    public static abstract class CommonStrings {
        public static int coordinates = com.miberen.mapapp.R.string.coordinates;
        public static int defaultWaypointName = com.miberen.mapapp.R.string.defaultWaypointName;
        public static int description = com.miberen.mapapp.R.string.description;
        public static int distanceFormat = com.miberen.mapapp.R.string.distanceFormat;
        public static int elevation = com.miberen.mapapp.R.string.elevation;
        public static int error_occurred = com.miberen.mapapp.R.string.error_occurred;
        public static int error_title = com.miberen.mapapp.R.string.error_title;
        public static int exportLabel = com.miberen.mapapp.R.string.exportLabel;
        public static int genericError = com.miberen.mapapp.R.string.genericError;
        public static int install = com.miberen.mapapp.R.string.install;
        public static int name = com.miberen.mapapp.R.string.name;
        public static int no_connection = com.miberen.mapapp.R.string.no_connection;
        public static int ok = com.miberen.mapapp.R.string.ok;
        public static int open = com.miberen.mapapp.R.string.open;
        public static int positive_button = com.miberen.mapapp.R.string.positive_button;
        public static int secondaryStorageNotFound = com.miberen.mapapp.R.string.secondaryStorageNotFound;
        public static int select = com.miberen.mapapp.R.string.select;
        public static int unknownError = com.miberen.mapapp.R.string.unknownError;
        public static int version_not_available = com.miberen.mapapp.R.string.version_not_available;
        public static int waypoint = com.miberen.mapapp.R.string.waypoint;
    }
    /**
     * Dimension ids; the pixel size comes from Resources calls such as getDimension or
     * getDimensionPixelSize.
     */
    public static abstract class DimenRes {
        public static int buttonIconSize = com.miberen.mapapp.R.dimen.buttonIconSize;
        public static int corner_radius = com.miberen.mapapp.R.dimen.corner_radius;
        public static int dashLength = com.miberen.mapapp.R.dimen.dashLength;
        public static int markerRadius = com.miberen.mapapp.R.dimen.markerRadius;
        public static int stroke_width = com.miberen.mapapp.R.dimen.stroke_width;
        public static int text_size = com.miberen.mapapp.R.dimen.text_size;
    }
    public static abstract class DrawableRes {
        /**
         * Field name and resource name differ (noneIcon, none_icon), so a text search for one does
         * not find the other.
         */
        public static int noneIcon = com.miberen.mapapp.R.drawable.none_icon;
    }
    /**
     * View ids, looked up with findViewById in an inflated layout.
     */
    public static abstract class IdRes {
        public static int decButton = com.miberen.mapapp.R.id.decButton;
        public static int icon = com.miberen.mapapp.R.id.icon;
        public static int incButton = com.miberen.mapapp.R.id.incButton;
        public static int labelText = com.miberen.mapapp.R.id.labelText;
        public static int recycler = com.miberen.mapapp.R.id.recycler;
        public static int root_view = com.miberen.mapapp.R.id.root_view;
        public static int selectionIndicator = com.miberen.mapapp.R.id.selectionIndicator;
        public static int sizeLabel = com.miberen.mapapp.R.id.sizeLabel;
        public static int valueText = com.miberen.mapapp.R.id.valueText;
    }
    /**
     * Layout ids for LayoutInflater.inflate or setContentView.
     */
    public static abstract class LayoutIds {
        public static int activity_browse_mapsforge = com.miberen.mapapp.R.layout.activity_browse_mapsforge;
        /**
         * Here too the field is camel case while the layout resource is font_size_action.
         */
        public static int fontSizeAction = com.miberen.mapapp.R.layout.font_size_action;
        public static int fragmentLayout = com.miberen.mapapp.R.layout.fragment_layout;
        public static int labeledItemLayout = com.miberen.mapapp.R.layout.labeled_item_layout;
        public static int mapIcon = com.miberen.mapapp.R.layout.map_icon;
    }
    public static abstract class ResStrings {
        /**
         * Points at the same resource as app.AppRes.CommonStrings.generic_error, so both give the
         * same text.
         */
        public static int generic_error = com.miberen.mapapp.R.string.generic_error;
    }
}
