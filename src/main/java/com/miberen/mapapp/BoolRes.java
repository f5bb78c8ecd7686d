package com.miberen.mapapp;

public abstract class BoolRes {
   public static int bool_7f050002 = 2131034114;
   public static int bool_7f050003 = 2131034115;
   public static int bool_7f050004 = 2131034116;
   public static int bool_7f05000b = 2131034123;
   public static int bool_7f05000c = 2131034124;
   public static int bool_7f05000d = 2131034125;
   public static int bool_7f05000e = 2131034126;
   public static int bool_7f05000f = 2131034127;
   public static int bool_7f050011 = 2131034129;
   public static int bool_7f050013 = 2131034131;
   public static int bool_7f050015 = 2131034133;
   public static int bool_7f050017 = 2131034135;
   public static int bool_7f050018 = 2131034136;
   public static int bool_7f050019 = 2131034137;
   public static int bool_7f05001a = 2131034138;
   public static int bool_7f05001b = 2131034139;
}
