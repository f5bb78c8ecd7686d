package com.miberen.mapapp

/**
 * Options of an import.
 *
 * @param simplify If true an imported route keeps only the points that a line simplification leaves.
 */
class ImportOptions(var simplify: Boolean = false)
