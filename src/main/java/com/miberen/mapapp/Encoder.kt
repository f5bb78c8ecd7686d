package com.miberen.mapapp

/**
 * The vendor's table of hidden strings. The table is not decoded in this build: every entry
 * reads as the empty string.
 */
class Encoder {

    /** Entry [index] of the table (empty: the hidden data stays hidden). */
    fun getString(index: Int): String = ""
}
