/* Stand-in for the Minecraft client's key event (not the game). Key codes are GLFW's. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
