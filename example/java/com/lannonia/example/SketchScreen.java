/*
 * A plain Screen that records each kind of input it receives: clicks, total drag length, summed
 * vertical scroll, the last key it keeps, typed text, and the pointer passed to its last render.
 * Getters expose these for scenario assertions. Rendering draws a backdrop, a bar as long as the
 * drag total and the typed text, so captures reflect the input. Keys and closing go through
 * UiHarnessAccess first, so navigation and the return to the catalog work when the test kit runs.
 */
package com.lannonia.example;

import com.lannonia.api.GuiCanvas;
import com.lannonia.api.RenderColor;
import com.lannonia.testkit.UiHarnessAccess;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Example plain screen fixture in GUI coordinates: it draws a stroke and remembers its input. */
public class SketchScreen extends Screen {
    private int presses;
    private double dragged;
    private double scrolled;
    /**
     * Stays -1 until a key reaches the end of keyPressed; mouseX and mouseY likewise stay -1 until
     * the first frame.
     */
    private int lastKey = -1;
    private final StringBuilder typed = new StringBuilder();
    private int mouseX = -1;
    private int mouseY = -1;

    public SketchScreen() {
        super(Component.literal("Sketch pad"));
    }

    public int presses() { return presses; }
    public double dragged() { return dragged; }
    public double scrolled() { return scrolled; }
    public int lastKey() { return lastKey; }
    public String typed() { return typed.toString(); }
    /** The mouse position the last frame was drawn with. */
    public int mouseX() { return mouseX; }
    public int mouseY() { return mouseY; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Stored from the arguments before drawing, so a scenario can check which pointer position
        // a frame used, such as (100, 80) in the example.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        GuiCanvas canvas = GuiCanvas.of(graphics);
        // Fills the screen's full width and height, as set when the screen is initialised.
        canvas.rect(0, 0, width, height, RenderColor.hex("#FF1A237E"));
        // The bar length is the drag total truncated to int: a total of 111.8 draws from x 20 to
        // 131.
        canvas.rect(20, 20, 20 + (int) dragged, 24, RenderColor.hex("#FFFFEB3B"));
        canvas.text("Sketch pad: " + typed, 20, 40, RenderColor.hex("#FFFFFFFF"));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Every press counts, whatever the button or double-click flag.
        presses++;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Adds the length of each drag step, so steps that follow one straight line from (40, 40)
        // to (140, 90) add up to about 111.8.
        dragged += Math.hypot(deltaX, deltaY);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Signed sum of vertical scroll only; horizontal scroll is ignored.
        scrolled += vertical;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Alt+Left/Right moves between fixtures; Escape closes.
        if (UiHarnessAccess.handleManagedViewNavigation(event.key(), event.modifiers()) || super.keyPressed(event)) {
            return true;
        }
        lastKey = event.key();
        // Returns true for every key, so no key passes beyond this screen.
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Appends every code point without filtering.
        typed.appendCodePoint(event.codepoint());
        return true;
    }

    @Override
    public void onClose() {
        // Back to the catalog when the test kit runs one, else the screen closes.
        if (!UiHarnessAccess.returnToCatalog()) {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // False, so the game does not pause while this screen is open.
        return false;
    }
}
