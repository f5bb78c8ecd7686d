/*
 * ViewModel that keeps a Waypoint, a File, a Uri and a boolean across configuration changes; each
 * is set on its own and all are reset together.
 */
package com.miberen.mapapp;

import geo.Waypoint;

import android.net.Uri;

import androidx.lifecycle.ViewModel;

import java.io.File;

public final class WaypointEditViewModel extends ViewModel {
   private Waypoint waypoint;
   private File file;
   private Uri uri;
   private boolean flag;

   public final Waypoint getWaypoint() {
      return this.waypoint;
   }

   public final File getFile() {
      return this.file;
   }

   /**
    * Resets all four fields, including uri and flag, which have setters but no getters here.
    */
   public final void clear() {
      this.waypoint = null;
      this.file = null;
      this.uri = null;
      this.flag = false;
   }

   public final void setFlag(boolean flag) {
      this.flag = flag;
   }

   public final void setUri(Uri uri) {
      this.uri = uri;
   }

   public final void setFile(File file) {
      this.file = file;
   }

   public final void setWaypoint(Waypoint waypoint) {
      this.waypoint = waypoint;
   }
}
