package com.miberen.mapapp.ui

/** Vertical placement of a callout relative to its anchor point. */
enum class VAlign { TOP, CENTER, BOTTOM }
