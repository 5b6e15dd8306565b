/*
 * Holds a scenario-driven pointer position, in window coordinates, in static state. While it is
 * active the public getters return that position instead of the real pointer; otherwise they pass
 * the real value through.
 */
package com.lannonia.testkit;

/**
 * Overrides the real pointer position with a scenario-supplied one while active.
 */
public final class UiScenarioPointer {
    private static boolean active;
    private static double x;
    private static double y;

    private UiScenarioPointer() { }

    static void position(double windowX, double windowY) { active = true; x = windowX; y = windowY; }

    static void positionGui(double guiX, double guiY, int guiWidth, int guiHeight,
                            int windowWidth, int windowHeight) {
        // Scales GUI units to window pixels. For example, GUI x 100 in a 960-wide GUI on a
        // 1920-wide window becomes 200.
        position(guiX * windowWidth / guiWidth, guiY * windowHeight / guiHeight);
    }

    static void clear() { active = false; }
    public static double x(double real) { return active ? x : real; }
    public static double y(double real) { return active ? y : real; }
    public static double scaledX(double real, int guiWidth, int windowWidth) {
        // Maps the stored window position back to GUI units, which is the inverse of positionGui.
        return active ? x * guiWidth / windowWidth : real;
    }
    public static double scaledY(double real, int guiHeight, int windowHeight) {
        return active ? y * guiHeight / windowHeight : real;
    }
}
