package com.miberen.mapapp

import geo.Route
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

/**
 * Utility object for writing a [Route] into a Csv table.
 */
object ElevationCsvWriter {

    /**
     * Write the given [elevationDataSet] to file [outDir]/[fName].
     *
     * @param elevationDataSet The [Route] to be used.
     * @param outDir The output dir.
     * @param fName The output file name.
     * @return The [File] instance of the created file.
     */
    fun writeCsv(elevationDataSet: Route, outDir: File, fName: String): File {
        val f = File(outDir, fName)
        PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(f), Charsets.UTF_8), 8192)).use { out ->
            out.write("Distance;Altitude\n")
            elevationDataSet.segments?.forEach { seg ->
                out.println("${seg.distance};${seg.elevation}")
            }
        }
        return f
    }
}
