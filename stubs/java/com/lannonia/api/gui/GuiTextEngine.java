/* Stand-in for RenderLib's text engine (not the real library): counts the strings drawn. */
package com.lannonia.api.gui;

import java.util.Map;

public final class GuiTextEngine {
    private static long drawnStrings;

    private GuiTextEngine() { }

    public static void drawn() {
        drawnStrings++;
    }

    public static Map<String, Object> stats() {
        return Map.of("drawnStrings", drawnStrings);
    }
}
