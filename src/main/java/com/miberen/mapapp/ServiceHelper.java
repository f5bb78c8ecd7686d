/*
 * Abstract class offering a static init method that takes no arguments and returns nothing.
 */
package com.miberen.mapapp;

public abstract class ServiceHelper {
   public static void init() {
   }
}
