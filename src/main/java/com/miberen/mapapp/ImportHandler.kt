package com.miberen.mapapp

/**
 * Handles the files that come with an import (e.g. the assets of a zip archive).
 */
interface ImportHandler
