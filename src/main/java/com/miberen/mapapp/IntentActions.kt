package com.miberen.mapapp

/**
 * Intent actions (app shortcuts) that the launcher passes on to the map activity as "as_action".
 * Same list as [ShortcutActions].
 */
object IntentActions {
    val actions: List<String> = listOf("import", "start_locate_me", "start_trackrecord")
}
