/*
 * Stand-in for the Minecraft client's GUI drawing (not the game's renderer): draws straight into
 * the render target's pixels, GUI coordinates times the GUI scale.
 */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** What one frame draws into; each frame starts from black. */
public class GuiGraphicsExtractor implements AutoCloseable {
    private static final Font FONT = new Font();
    private final Graphics2D graphics;

    public GuiGraphicsExtractor(BufferedImage target, double guiScale) {
        graphics = target.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, target.getWidth(), target.getHeight());
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.scale(guiScale, guiScale);
        graphics.setFont(FONT.awtFont);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void drawString(String text, int x, int y, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text, x, y + 8);
    }

    @Override
    public void close() {
        graphics.dispose();
    }
}
