/* Stand-in for the Minecraft client's frame timing (not the game): every frame is one whole tick. */
package net.minecraft.client;

/** The time a frame covers. */
public class DeltaTracker {
}
