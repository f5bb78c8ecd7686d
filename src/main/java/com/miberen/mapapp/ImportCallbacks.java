/*
 * Container for a callback that reports an import's success flag, its ImportResult and the related
 * file.
 */
package com.miberen.mapapp;

import fileimport.ImportResult;

import java.io.File;

public abstract class ImportCallbacks {
   public interface Callback {
      void onImportFinished(boolean success, ImportResult result, File file);
   }

}
