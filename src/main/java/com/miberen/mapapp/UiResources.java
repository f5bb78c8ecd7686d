/*
 * Gathers the app's color, dimension and styleable ids into static int fields grouped by resource
 * kind in nested classes. Each field is assigned once, when its holder class is first initialized.
 * The fields are not final, so they are not compile-time constants and cannot be used as switch
 * case labels in Java.
 */
package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class UiResources {
    public static abstract class Colors {
        public static int idLabelColor = com.miberen.mapapp.R.color.idLabelColor;
    }
    /**
     * Dimension ids are resolved to pixel sizes through the app's Resources, for example with
     * getDimensionPixelSize.
     */
    public static abstract class Dimens {
        public static int bottomSheetHeaderLineOffset = com.miberen.mapapp.R.dimen.bottomSheetHeaderLineOffset;
        public static int bottomSheetHeaderLineWidth = com.miberen.mapapp.R.dimen.bottomSheetHeaderLineWidth;
        public static int bottomSheetHeaderTextGap = com.miberen.mapapp.R.dimen.bottomSheetHeaderTextGap;
        public static int bottomSheetHeaderTextSize = com.miberen.mapapp.R.dimen.bottomSheetHeaderTextSize;
        public static int idLabelBorderWidth = com.miberen.mapapp.R.dimen.idLabelBorderWidth;
        public static int idLabelTextSize = com.miberen.mapapp.R.dimen.idLabelTextSize;
    }
    /**
     * BottomSheetHeaderView and IdLabelView are arrays of attribute ids for
     * obtainStyledAttributes. Each Name_attr field is the index of that attribute within its
     * array, so the value is read from the returned TypedArray at that index.
     */
    public static abstract class Styleable {
        public static int[] BottomSheetHeaderView = com.miberen.mapapp.R.styleable.BottomSheetHeaderView;
        public static int BottomSheetHeaderView_headerText = com.miberen.mapapp.R.styleable.BottomSheetHeaderView_headerText;
        public static int BottomSheetHeaderView_lineColor = com.miberen.mapapp.R.styleable.BottomSheetHeaderView_lineColor;
        public static int BottomSheetHeaderView_textColor = com.miberen.mapapp.R.styleable.BottomSheetHeaderView_textColor;
        public static int BottomSheetHeaderView_textSize = com.miberen.mapapp.R.styleable.BottomSheetHeaderView_textSize;
        public static int[] IdLabelView = com.miberen.mapapp.R.styleable.IdLabelView;
        public static int IdLabelView_color = com.miberen.mapapp.R.styleable.IdLabelView_color;
        public static int IdLabelView_fallbackColor = com.miberen.mapapp.R.styleable.IdLabelView_fallbackColor;
        public static int IdLabelView_text = com.miberen.mapapp.R.styleable.IdLabelView_text;
    }
}
