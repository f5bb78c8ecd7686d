package com.miberen.mapapp.resources;

/** Resource ids (fields point at the app's R). */
public abstract class Styleable {
    public static int[] TitledGroupView = com.miberen.mapapp.R.styleable.TitledGroupView;
    public static int TitledGroupView_clickToToggle = com.miberen.mapapp.R.styleable.TitledGroupView_clickToToggle;
    public static int TitledGroupView_contentLayout = com.miberen.mapapp.R.styleable.TitledGroupView_contentLayout;
    public static int TitledGroupView_title = com.miberen.mapapp.R.styleable.TitledGroupView_title;
    public static int TitledGroupView_titleBGColor = com.miberen.mapapp.R.styleable.TitledGroupView_titleBGColor;
}
