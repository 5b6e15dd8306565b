/* Stand-in for RenderLib's component base class (not the real library). */
package com.lannonia.api.gui;

import com.lannonia.api.GuiCanvas;
import com.lannonia.api.gui.layout.GuiLayoutFragment;

import java.util.List;

import net.minecraft.client.input.KeyEvent;

/** A component of a view, placed in the 1920x1080 design space. */
public abstract class GuiComponent<T extends GuiComponent<T>> {
    private final String id;
    private final GuiRect bounds;

    protected GuiComponent(String id, GuiRect bounds) {
        this.id = id;
        this.bounds = bounds;
    }

    public String id() {
        return id;
    }

    public List<GuiLayoutFragment> layoutFragments() {
        return List.of(new GuiLayoutFragment(bounds));
    }

    /** Draws the component into its box, given in GUI coordinates. */
    protected abstract void render(GuiCanvas canvas, int x1, int y1, int x2, int y2);

    /** A click at a design-space point inside the component. */
    protected boolean mouseClicked(double x, double y, int button) {
        return false;
    }

    protected boolean keyPressed(KeyEvent event) {
        return false;
    }

    protected boolean charTyped(int codepoint) {
        return false;
    }
}
