package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class StyleableRes {
    public static int[] AxisView = com.miberen.mapapp.R.styleable.AxisView;
    public static int AxisView_axisColor = com.miberen.mapapp.R.styleable.AxisView_axisColor;
    public static int AxisView_gridColor = com.miberen.mapapp.R.styleable.AxisView_gridColor;
    public static int AxisView_labelColor = com.miberen.mapapp.R.styleable.AxisView_labelColor;
    public static int AxisView_valueColor = com.miberen.mapapp.R.styleable.AxisView_valueColor;
    public static int AxisView_wideLayout = com.miberen.mapapp.R.styleable.AxisView_wideLayout;
    public static int hintAttr = com.miberen.mapapp.R.styleable.numberEditAttrs_hint;
    public static int maxValAttr = com.miberen.mapapp.R.styleable.numberEditAttrs_maxVal;
    public static int minValAttr = com.miberen.mapapp.R.styleable.numberEditAttrs_minVal;
    public static int[] numberEditAttrs = com.miberen.mapapp.R.styleable.numberEditAttrs;
    public static int sizeAttr = com.miberen.mapapp.R.styleable.smZoomAttrs_size;
    public static int[] smZoomAttrs = com.miberen.mapapp.R.styleable.smZoomAttrs;
    public static int valueAttr = com.miberen.mapapp.R.styleable.numberEditAttrs_value;
}
