package com.miberen.mapapp;

public abstract class ColorRes {
   public static int color_7f0603b2 = 2131100594;
   public static int color_7f0603b3 = 2131100595;
   public static int color_7f0603b5 = 2131100597;
   public static int color_7f0603b6 = 2131100598;
   public static int color_7f0603b7 = 2131100599;
   public static int color_7f060022 = 2131099682;
   public static int color_7f060023 = 2131099683;
   public static int color_7f060024 = 2131099684;
   public static int color_7f060029 = 2131099689;
   public static int color_7f06002a = 2131099690;
   public static int color_7f06002b = 2131099691;
   public static int color_7f060064 = 2131099748;
   public static int color_7f060065 = 2131099749;
   public static int color_7f060066 = 2131099750;
   public static int color_7f060091 = 2131099793;
   public static int color_7f0600a7 = 2131099815;
   public static int color_7f0600a8 = 2131099816;
   public static int color_7f0600a9 = 2131099817;
   public static int color_7f0600aa = 2131099818;
   public static int color_7f0600ab = 2131099819;
   public static int color_7f0600ac = 2131099820;
   public static int color_7f0600ad = 2131099821;
   public static int color_7f0600ae = 2131099822;
   public static int color_7f0600c9 = 2131099849;
   public static int color_7f060383 = 2131100547;
   public static int color_7f060385 = 2131100549;
   public static int color_7f060388 = 2131100552;
   public static int color_7f06038c = 2131100556;
   public static int color_7f0603ac = 2131100588;
   public static int color_7f0603af = 2131100591;
   public static int color_7f0603b0 = 2131100592;
}
