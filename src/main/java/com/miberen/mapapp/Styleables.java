package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class Styleables {
    public static int[] AGridLayout = com.miberen.mapapp.R.styleable.AGridLayout;
    public static int AGridLayoutCols = com.miberen.mapapp.R.styleable.AGridLayout_cols;
    public static int[] AGridLayoutItem = com.miberen.mapapp.R.styleable.AGridLayoutItem;
    public static int AGridLayoutItemColumn = com.miberen.mapapp.R.styleable.AGridLayoutItem_column;
    public static int AGridLayoutItemRow = com.miberen.mapapp.R.styleable.AGridLayoutItem_row;
    public static int AGridLayoutRows = com.miberen.mapapp.R.styleable.AGridLayout_rows;
    public static int[] AProgressbar = com.miberen.mapapp.R.styleable.AProgressbar;
    public static int AProgressbarBackgroundColor = com.miberen.mapapp.R.styleable.AProgressbar_backgroundColor;
    public static int AProgressbarIndeterminate = com.miberen.mapapp.R.styleable.AProgressbar_indeterminate;
    public static int AProgressbarMax = com.miberen.mapapp.R.styleable.AProgressbar_max;
    public static int AProgressbarProgress = com.miberen.mapapp.R.styleable.AProgressbar_progress;
    public static int AProgressbarProgressColor = com.miberen.mapapp.R.styleable.AProgressbar_progressColor;
    public static int AProgressbarSlanted = com.miberen.mapapp.R.styleable.AProgressbar_slanted;
    public static int AProgressbarStripeGap = com.miberen.mapapp.R.styleable.AProgressbar_stripeGap;
    public static int AProgressbarStripeWidth = com.miberen.mapapp.R.styleable.AProgressbar_stripeWidth;
    public static int[] AScrollView = com.miberen.mapapp.R.styleable.AScrollView;
    public static int AScrollViewInterceptValue = com.miberen.mapapp.R.styleable.AScrollView_interceptValue;
}
