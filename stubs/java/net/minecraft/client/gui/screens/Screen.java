/* Stand-in for the Minecraft client's screen base class (not the game). */
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A full-window screen: its size is the window's GUI-scaled size. */
public abstract class Screen {
    private final Component title;
    public Minecraft minecraft;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    protected Screen(Minecraft minecraft, Font font, Component title) {
        this(title);
        this.minecraft = minecraft;
    }

    public Component getTitle() {
        return title;
    }

    /** Called when the screen is shown. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        resize(width, height);
        init();
    }

    protected void init() {
    }

    public void resize(int width, int height) {
        // This stub only stores the size; in the game a resize also rebuilds the screen's widgets
        // by running its init again.
        this.width = width;
        this.height = height;
    }

    public void tick() {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** Escape closes the screen. */
    public boolean keyPressed(KeyEvent event) {
        // Escape closes unconditionally here; the game first checks shouldCloseOnEsc and also
        // handles Tab focus keys.
        if (event.key() == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    public void mouseMoved(double mouseX, double mouseY) {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }
}
