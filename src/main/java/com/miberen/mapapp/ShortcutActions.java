package com.miberen.mapapp;

import K0.v_2;

import java.util.List;

public final class ShortcutActions {

    public static final ShortcutActions INSTANCE = new ShortcutActions();
    private static final List<String> actions = v_2.p(new String[]{"import", "start_locate_me", "start_trackrecord"});

    private ShortcutActions() {
    }

    public final List<String> getActions() {
        return actions;
    }
}
