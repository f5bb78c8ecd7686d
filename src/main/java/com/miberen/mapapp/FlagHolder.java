/*
 * Package-private abstract base holding one mutable boolean, set by its constructor and writable
 * anywhere in the package.
 */
package com.miberen.mapapp;

abstract class FlagHolder {
   boolean enabled;

   FlagHolder(boolean enabled) {
      this.enabled = enabled;
   }
}
