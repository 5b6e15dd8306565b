/* Stand-in for the Minecraft client's overlay (not the game): the loading overlay shown at start-up. */
package net.minecraft.client.gui.screens;

/** Drawn over the screen while resources load. */
public class Overlay {
}
