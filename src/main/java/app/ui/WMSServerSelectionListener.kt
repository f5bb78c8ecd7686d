package app.ui

/**
 * Gets the URL of the WMS server picked in [WMSServerSuggestionsDialogFragment] (implemented by the
 * hosting activity).
 */
interface WMSServerSelectionListener {
    fun onServerSelected(url: String)
}
