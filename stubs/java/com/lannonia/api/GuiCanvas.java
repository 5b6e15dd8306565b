/* Stand-in for RenderLib's canvas (not the real library): draws through the frame's graphics. */
package com.lannonia.api;

import com.lannonia.api.gui.GuiTextEngine;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Draws rectangles and text in GUI coordinates. */
public final class GuiCanvas {
    private final GuiGraphicsExtractor graphics;

    private GuiCanvas(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    public static GuiCanvas of(GuiGraphicsExtractor graphics) {
        return new GuiCanvas(graphics);
    }

    public void rect(int x1, int y1, int x2, int y2, RenderColor color) {
        graphics.fill(x1, y1, x2, y2, color.argb());
    }

    public void text(String text, int x, int y, RenderColor color) {
        GuiTextEngine.drawn();
        graphics.drawString(text, x, y, color.argb());
    }
}
