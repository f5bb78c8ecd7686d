package com.miberen.mapapp;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Exports tracks to a file.
 */
public interface TrackKmlConverter {

    /**
     * Exports the given list of tracks.
     *
     * @param ctx The current context
     * @param kmlFolder The folder where the file should be stored in
     * @param trkIds The list of track ids
     * @param extKMLExportDir Optional, external folder for export.
     * @return The exported file.
     */
    File export(Context ctx, File kmlFolder, List<Long> trkIds, String extKMLExportDir);

    /**
     * Applies the default argument values for the export.
     */
    abstract class ExportDefaults {

        public static File export(TrackKmlConverter converter, Context ctx, File kmlFolder, List<Long> trkIds, String extKMLExportDir, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: export");
            }
            return converter.export(ctx, kmlFolder, trkIds, (mask & 8) != 0 ? null : extKMLExportDir);
        }
    }
}
