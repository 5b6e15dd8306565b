/*
 * Turns loosely typed category text into one of three filters over fixture entry types, each
 * carrying a label used in screen titles.
 */
package com.lannonia.testkit;

import java.util.Locale;

enum UiFixtureCategory {
    ALL("UI"),
    GUI("GUI"),
    HUD("HUD");

    private final String displayName;

    UiFixtureCategory(String displayName) {
        this.displayName = displayName;
    }

    static UiFixtureCategory parse(String value) {
        // Null, blank or unrecognised text gives ALL; input is trimmed and upper-cased first, so "
        // hud " gives HUD.
        if (value == null || value.isBlank()) {
            return ALL;
        }
        try {
            return UiFixtureCategory.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ALL;
        }
    }

    boolean accepts(UiFixtureEntry entry) {
        return switch (this) {
            case ALL -> true;
            case GUI -> entry.type() == UiFixtureEntry.Type.GUI;
            // HUD accepts both the managed and the immediate HUD entry types.
            case HUD -> entry.type() == UiFixtureEntry.Type.MANAGED_HUD
                    || entry.type() == UiFixtureEntry.Type.IMMEDIATE_HUD;
        };
    }

    String displayName() {
        return this.displayName;
    }
}
