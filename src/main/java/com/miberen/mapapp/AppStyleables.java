package com.miberen.mapapp;

/** Resource ids (fields point at the app's R). */
public abstract class AppStyleables {
    public static int[] HTTPLoadingImageView = com.miberen.mapapp.R.styleable.HTTPLoadingImageView;
    public static int HTTPLoadingImageView_imageURL = com.miberen.mapapp.R.styleable.HTTPLoadingImageView_imageURL;
}
