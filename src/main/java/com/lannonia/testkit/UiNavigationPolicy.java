package com.lannonia.testkit;

import org.lwjgl.glfw.GLFW;

/** Maps Alt+Left and Alt+Right to catalog navigation outside direct sessions. */
final class UiNavigationPolicy {
    private UiNavigationPolicy() { }

    static int direction(int key, int modifiers, boolean directSession) {
        // Exact comparison, so Alt combined with Shift or Ctrl maps to no direction.
        if (directSession || modifiers != GLFW.GLFW_MOD_ALT) {
            return 0;
        }
        return key == GLFW.GLFW_KEY_LEFT ? -1 : key == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
    }
}
