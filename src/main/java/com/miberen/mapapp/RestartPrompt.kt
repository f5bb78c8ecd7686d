package com.miberen.mapapp

/**
 * A screen that can ask the user to restart the app (e.g. after a setting that needs a restart).
 */
interface RestartPrompt {

    /**
     * Shows the dialog offering the restart.
     */
    fun showRestartDialog()
}
