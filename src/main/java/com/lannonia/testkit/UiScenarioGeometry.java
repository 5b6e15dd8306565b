package com.lannonia.testkit;

import com.lannonia.api.gui.GuiEnvironment;

/** Coordinate resolution and pixel comparison helpers for UI scenarios. */
final class UiScenarioGeometry {
    private UiScenarioGeometry() { }

    /**
     * Resolves a position in the 1920x1080 design space through a centered fit into the GUI area.
     */
    static double[] gui(double x, double y, UiTestScenario.Coordinates coordinates, int width, int height) {
        if (coordinates == UiTestScenario.Coordinates.GUI) {
            return new double[]{x, y};
        }
        // Uniform fit into 1920x1080. For example, a 1280x800 area gives scale 2/3, left 0 and top
        // (800-720)/2 = 40.
        double scale = Math.min(width / 1920.0, height / 1080.0);
        double left = (width - 1920.0 * scale) / 2.0;
        double top = (height - 1080.0 * scale) / 2.0;
        return new double[]{left + x * scale, top + y * scale};
    }

    /**
     * Resolves DESIGN coordinates through the given environment, which must match the current GUI size.
     */
    static double[] gui(double x, double y, UiTestScenario.Coordinates coordinates, int width, int height,
                        GuiEnvironment environment) {
        if (coordinates == UiTestScenario.Coordinates.GUI) {
            return new double[]{x, y};
        }
        // A mismatched size means the environment is stale and its mapping would place input
        // wrongly.
        if (environment == null || environment.guiWidth() != width || environment.guiHeight() != height) {
            throw new IllegalStateException("DESIGN input requires the current managed canvas environment");
        }
        return new double[]{environment.toGuiX(x), environment.toGuiY(y)};
    }

    static boolean matches(int actual, int expected, int tolerance) {
        // Checks all four 8-bit channels, alpha included, each against the same tolerance.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((actual >>> shift) & 0xff) - ((expected >>> shift) & 0xff)) > tolerance) {
                return false;
            }
        }
        return true;
    }

    static String filename(String label) {
        String value = label.replaceAll("[^A-Za-z0-9._-]+", "_");
        // Falls back so the name is never blank and never refers to the current or parent
        // directory.
        return value.isBlank() || value.equals(".") || value.equals("..") ? "checkpoint" : value;
    }
}
