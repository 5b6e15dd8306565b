/* Stand-in for RenderLib's GUI environment (not the real library). */
package com.lannonia.api.gui;

import com.mojang.blaze3d.platform.Window;

/** The window and screen a managed view is drawn in, and the 1920x1080 design space fitted and centred into it. */
public record GuiEnvironment(int guiWidth, int guiHeight, int framebufferWidth, int framebufferHeight,
                             double guiScale, int windowWidth, int windowHeight, CanvasPolicy canvasPolicy,
                             int canvasWidth, int canvasHeight, double designScale, double offsetX,
                             double offsetY) {
    public enum CanvasPolicy { FIT }

    static GuiEnvironment of(Window window, int guiWidth, int guiHeight) {
        double scale = Math.min(guiWidth / 1920.0, guiHeight / 1080.0);
        return new GuiEnvironment(guiWidth, guiHeight, window.getWidth(), window.getHeight(), window.getGuiScale(),
                window.getScreenWidth(), window.getScreenHeight(), CanvasPolicy.FIT, 1920, 1080, scale,
                (guiWidth - 1920 * scale) / 2.0, (guiHeight - 1080 * scale) / 2.0);
    }

    public double toGuiX(double x) {
        return offsetX + x * designScale;
    }

    public double toGuiY(double y) {
        return offsetY + y * designScale;
    }
}
