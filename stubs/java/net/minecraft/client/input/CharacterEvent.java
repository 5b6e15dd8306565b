/* Stand-in for the Minecraft client's typed-character event (not the game). */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
