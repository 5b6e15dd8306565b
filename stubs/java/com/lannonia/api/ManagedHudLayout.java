/* Stand-in for RenderLib's managed HUD layout (not the real library). */
package com.lannonia.api;

import java.util.List;

import net.minecraft.client.DeltaTracker;

/** The elements of a managed HUD; a runtime ticks and draws them. */
public record ManagedHudLayout(List<Element> elements) {
    public interface Element {
        void tick();

        void render(GuiCanvas canvas, int width, int height, DeltaTracker delta);
    }
}
