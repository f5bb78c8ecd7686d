package com.miberen.mapapp.ui

/** Horizontal placement of a callout relative to its anchor point. */
enum class HAlign { LEFT, CENTER, RIGHT }
