/* Stand-in for RenderLib's managed HUD runtime (not the real library). */
package com.lannonia.api.gui;

import com.lannonia.api.GuiCanvas;
import com.lannonia.api.ManagedHudLayout;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Runs one managed HUD layout until closed. */
public final class ManagedHudLayoutRuntime implements AutoCloseable {
    private final List<ElementRuntime> elements;
    private boolean closed;

    public ManagedHudLayoutRuntime(ManagedHudLayout layout) {
        elements = layout.elements().stream().map(ElementRuntime::new).toList();
    }

    public List<ElementRuntime> elements() {
        return elements;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** One element; a closed runtime neither ticks nor draws it. */
    public final class ElementRuntime {
        private final ManagedHudLayout.Element element;

        private ElementRuntime(ManagedHudLayout.Element element) {
            this.element = element;
        }

        public void tick() {
            if (!closed) {
                element.tick();
            }
        }

        public void render(GuiGraphicsExtractor graphics, int width, int height, DeltaTracker delta) {
            if (!closed) {
                element.render(GuiCanvas.of(graphics), width, height, delta);
            }
        }
    }
}
