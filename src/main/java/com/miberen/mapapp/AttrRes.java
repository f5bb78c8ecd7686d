/*
 * Holds eleven public static int fields, each initialized to a fixed integer literal; the fields
 * are not final, so any code can read or reassign them.
 */
package com.miberen.mapapp;

public abstract class AttrRes {
   public static int attr_7f030005 = 2130903045;
   public static int attr_7f030006 = 2130903046;
   public static int attr_7f030007 = 2130903047;
   public static int attr_7f030008 = 2130903048;
   public static int attr_7f030009 = 2130903049;
   public static int attr_7f03000a = 2130903050;
   public static int attr_7f03000b = 2130903051;
   public static int attr_7f03000f = 2130903055;
   public static int attr_7f03001c = 2130903068;
   public static int attr_7f030045 = 2130903109;
   public static int attr_7f030049 = 2130903113;
}
