package com.miberen.mapapp

/**
 * Implemented by bottom sheets that have a peek (collapsed) state: told when the sheet is shown.
 */
interface PeekListener {

    /** Called when the sheet has been shown. */
    fun onShown() {}
}
