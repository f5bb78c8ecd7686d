/*
 * Singleton returning the three shortcut action ids; the list from Arrays.asList is fixed-size, so
 * callers cannot add or remove entries.
 */
package com.miberen.mapapp;

import java.util.Arrays;
import java.util.List;

public final class ShortcutActions {

    public static final ShortcutActions INSTANCE = new ShortcutActions();
    private static final List<String> actions = Arrays.asList("import", "start_locate_me", "start_trackrecord");

    private ShortcutActions() {
    }

    public final List<String> getActions() {
        return actions;
    }
}
