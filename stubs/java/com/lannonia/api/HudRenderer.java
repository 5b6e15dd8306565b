/* Stand-in for RenderLib's immediate HUD renderer (not the real library). */
package com.lannonia.api;

import net.minecraft.client.DeltaTracker;

/** Draws a HUD directly every frame. */
@FunctionalInterface
public interface HudRenderer {
    void render(GuiCanvas canvas, DeltaTracker delta);
}
