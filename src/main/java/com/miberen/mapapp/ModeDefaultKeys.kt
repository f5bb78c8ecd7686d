/*
 * Maps a map mode to its preference key for defaults, falling back to the caller's key. For
 * example, resolveKey(Mode.Track, "x") returns "cb.df.record", while Mode.Undefined returns "x".
 */
package com.miberen.mapapp

class ModeDefaultKeys {

    companion object {}

    private fun getDefaultKey(mode: Mode) = when(mode) {
        Mode.Goto -> "cb.df.goto"
        Mode.P2PRouteNavigation -> "cb.df.route"
        Mode.Navigation -> "cb.df.navigation"
        Mode.Track -> "cb.df.record"
        Mode.LocateMe -> "cb.df.locate_me"
        else -> null
    }

    fun resolveKey(mode: Mode, defKey: String): String {
        return getDefaultKey(mode) ?: defKey
    }

    enum class Mode {
        Undefined, Track, Goto, P2PRouteNavigation, Navigation, LocateMe
    }
}
