/* Stand-in for the Minecraft client's mouse button info (not the game). */
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
