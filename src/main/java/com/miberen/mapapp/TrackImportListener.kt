package com.miberen.mapapp

/**
 * Told about the tracks of an import.
 */
interface TrackImportListener
